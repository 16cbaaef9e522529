package kd.bos.entity.list;

import java.util.List;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    public List<ListField> getDecimalFields() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getEntityName() {
        throw new UnsupportedOperationException("TODO");
    }

    public EntityType getEntityType() {
        throw new UnsupportedOperationException("TODO");
    }

    public QFilter[] getFilters() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getGroupBy() {
        throw new UnsupportedOperationException("TODO");
    }

    public int getLimit() {
        throw new UnsupportedOperationException("TODO");
    }

    public int getMaxReturnData() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getOrderBys() {
        throw new UnsupportedOperationException("TODO");
    }

    public List<ListField> getPkFields() {
        throw new UnsupportedOperationException("TODO");
    }

    public List<String> getQuerySumFields() {
        throw new UnsupportedOperationException("TODO");
    }

    public DynamicObjectType getReturnEntityType() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getSelectFields() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getSeqField() {
        throw new UnsupportedOperationException("TODO");
    }

    public int getStart() {
        throw new UnsupportedOperationException("TODO");
    }

    public List<ListField> getSumFields() {
        throw new UnsupportedOperationException("TODO");
    }

    public int getTimeOutSecends() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isNeedResum() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isSelectedAllRows() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setSelectFields(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
