package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

/**
 * Description of one list query: entity, select list, filters, order, page window, key and sum
 * fields, and the row type of the result. Mutable; the list view fills it through the setters.
 */
public class QueryBuilder {

    private String entityName;
    private EntityType entityType;
    private DynamicObjectType returnEntityType;
    private String selectFields = "";
    /**
     * Defaults: no filters, no order (orderBys null), start 0 and limit 20. Example: start 40 with
     * limit 20 reads rows 41 to 60.
     */
    private QFilter[] filters = new QFilter[0];
    private String orderBys;
    private String groupBy;
    private int start;
    private int limit = 20;
    /**
     * Default cap 100000 rows; -1 means no cap.
     */
    private int maxReturnData = 100000;
    /**
     * Spelled timeOutSecends in the field and accessors. The value is in seconds, default 60.
     */
    private int timeOutSecends = 60;
    private String seqField = "";
    private boolean needResum;
    private boolean selectedAllRows;
    /**
     * These lists are never null: null passed to a setter becomes a new empty list. A non-null
     * list is stored as given, so the caller's later changes show here.
     */
    private List<ListField> pkFields = new ArrayList<>();
    private List<ListField> sumFields = new ArrayList<>();
    private List<ListField> decimalFields = new ArrayList<>();
    private List<String> querySumFields = new ArrayList<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** The entity queried: a MainEntityType or a QueryEntityType; null for none. */
    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    /** Row type of the returned collection: one property per list column, named by its path. */
    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public void setReturnEntityType(DynamicObjectType returnEntityType) {
        this.returnEntityType = returnEntityType;
    }

    /** Comma separated ORM paths, e.g. "id,billno,entry.id,entry.amount". */
    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        // Never null: null becomes an empty array.
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    /** Comma separated "field [asc|desc]" terms; null or "" for none. */
    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    /** Group-by field of the totals (a currency field), or null. */
    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    /** 0-based offset of the page. */
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /** Page size. */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** Cap on the rows a list reads; -1 for no cap (and no memory second sort). */
    public int getMaxReturnData() {
        return maxReturnData;
    }

    public void setMaxReturnData(int maxReturnData) {
        this.maxReturnData = maxReturnData;
    }

    public int getTimeOutSecends() {
        return timeOutSecends;
    }

    public void setTimeOutSecends(int timeOutSecends) {
        this.timeOutSecends = timeOutSecends;
    }

    /** Name of the row number column to add; "" for none. */
    public String getSeqField() {
        return seqField;
    }

    public void setSeqField(String seqField) {
        // Null becomes "", so callers can test for "" alone.
        this.seqField = seqField == null ? "" : seqField;
    }

    public boolean isNeedResum() {
        return needResum;
    }

    public void setNeedResum(boolean needResum) {
        this.needResum = needResum;
    }

    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }

    /** Key fields of a row: the header id, then entry ids. */
    public List<ListField> getPkFields() {
        return pkFields;
    }

    public void setPkFields(List<ListField> pkFields) {
        // The list passed in is kept, not copied.
        this.pkFields = pkFields == null ? new ArrayList<>() : pkFields;
    }

    /** Fields summed while reading list rows. */
    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields == null ? new ArrayList<>() : sumFields;
    }

    /** Decimal fields whose values the result formats. */
    public List<ListField> getDecimalFields() {
        return decimalFields;
    }

    public void setDecimalFields(List<ListField> decimalFields) {
        this.decimalFields = decimalFields == null ? new ArrayList<>() : decimalFields;
    }

    /** Field keys totalled in the database by SumQuery, e.g. "entry.amount". */
    public List<String> getQuerySumFields() {
        return querySumFields;
    }

    public void setQuerySumFields(List<String> querySumFields) {
        this.querySumFields = querySumFields == null ? new ArrayList<>() : querySumFields;
    }
}
