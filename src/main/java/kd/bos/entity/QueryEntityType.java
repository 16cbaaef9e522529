package kd.bos.entity;

import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class QueryEntityType extends EntityType {

    public DataSet getQueryDataSet(QueryBuilder arg0, String arg1, boolean arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSet getQueryDataSetByPK(QueryBuilder arg0, List<QFilter> arg1, String arg2, boolean arg3) {
        throw new UnsupportedOperationException("TODO");
    }
}
