package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.QuerySqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.multi.EntityQuery;
import kd.bos.orm.query.multi.MultiQuery;

/**
 * Queries entities by property paths: builds one PostgreSQL query over the entity metadata
 * (see {@link QuerySqlBuilder}) and returns the rows as a DataSet whose field names are the
 * requested paths (or their {@code as} aliases). Cheap; create one per use.
 */
public class ORM {

    /**
     * Registered types belong to this instance only.
     */
    private final Map<String, IDataEntityType> types = new HashMap<>();

    protected ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Registers a type under a name for this ORM; it takes precedence over the metadata cache. */
    public void setDataEntityType(String entityName, IDataEntityType type) {
        types.put(entityName, type);
    }

    private IDataEntityType type(String entityName) {
        IDataEntityType type = types.get(entityName);
        return type != null ? type : EntityMetadataCache.getEntityType(entityName);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        // Offset 0 and limit -1: all rows.
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1, null);
    }

    /** top: maximum number of rows; below 0 means all. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, WithEntityEntryDistinctable distinctable) {
        // top becomes the limit at offset 0.
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, distinctable);
    }

    /** start: 0-based offset; limit: number of rows, below 0 means all. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int start, int limit, WithEntityEntryDistinctable distinctable) {
        IDataEntityType type = type(entityName);
        // The builder also resolves entity names through the types registered here.
        QuerySqlBuilder builder = new QuerySqlBuilder(type, types);
        String sql = builder.build(QuerySqlBuilder.splitSelect(selectFields), filters, null, orderBys, start, limit);
        // The route comes from the entity type; algoKey only names the DataSet.
        return run(algoKey, type.getDBRouteKey(), builder, sql);
    }

    /**
     * Aggregates grouped by the given fields: each row holds the aggregate values (in the order of
     * the expressions; a null expression gives null) followed by the group-by values.
     */
    public DataSet aggregate(String dbRouteKey, String entityName, String[] aggregates, QFilter[] filters,
            String[] groupBys) {
        IDataEntityType type = type(entityName);
        QuerySqlBuilder builder = new QuerySqlBuilder(type, types);
        // No offset and limit -1, so every group is returned.
        String sql = builder.build(Arrays.asList(aggregates), filters, groupBys, null, 0, -1);
        // Here the entity name serves as the algo key and the caller gives the route.
        return run(entityName, dbRouteKey, builder, sql);
    }

    /** Aggregate values (e.g. "sum(entry.amount)"), one per expression; null for a null expression. */
    public Object[] aggregate(String dbRouteKey, String entityName, String[] aggregates, QFilter[] filters) {
        IDataEntityType type = type(entityName);
        QuerySqlBuilder builder = new QuerySqlBuilder(type, types);
        String sql = builder.build(Arrays.asList(aggregates), filters, null, null, 0, -1);
        // No row gives a zero-length array, not one null per expression.
        return DB.query(DBRoute.of(dbRouteKey), sql, builder.getParams(),
            rs -> rs.next() ? builder.readRow(rs) : new Object[0]);
    }

    /** The query plan selecting the given fields: one query, whose SQL is this ORM's own. */
    public MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters) {
        QuerySqlBuilder builder = new QuerySqlBuilder(type(entityName), types);
        String sql = builder.build(QuerySqlBuilder.splitSelect(selectFields), filters, null, null, 0, -1);
        // The SQL and its parameters are fixed now; later changes to this ORM do not reach the
        // plan.
        return new MultiQuery(new EntityQuery(sql, builder.getParams()));
    }

    private static DataSet run(String algoKey, String routeKey, QuerySqlBuilder builder, String sql) {
        // All rows are read into a list inside the callback, so the result set is finished before
        // the DataSet exists.
        List<Object[]> rows = DB.query(DBRoute.of(routeKey), sql, builder.getParams(), rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                list.add(builder.readRow(rs));
            }
            return list;
        });
        // The builder's RowMeta describes the same columns that readRow fills.
        return Algo.create(algoKey).createDataSet(rows.iterator(), builder.getRowMeta());
    }
}
