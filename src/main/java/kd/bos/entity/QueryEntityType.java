package kd.bos.entity;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

/**
 * A query-source entity (metadata kind "query"): read through the ORM like any entity, e.g.
 * over a view. It extends MainEntityType because the list queries cast their entity type to it.
 */
public class QueryEntityType extends MainEntityType {

    /**
     * Rows of this entity under the builder's filters. With paged the builder's order-by,
     * start and limit apply; otherwise every row comes back unordered. A trailing comma of the
     * select list is ignored (QuerySqlBuilder.splitSelect skips empty items).
     */
    public DataSet getQueryDataSet(QueryBuilder queryBuilder, String selectFields, boolean paged) {
        return query(queryBuilder, queryBuilder.getFilters(), selectFields, paged);
    }

    /** The same over the given filters (a page of keys) instead of the builder's. */
    public DataSet getQueryDataSetByPK(QueryBuilder queryBuilder, List<QFilter> filters, String selectFields,
            boolean paged) {
        // A null list throws here. The list is passed on as an array.
        return query(queryBuilder, filters.toArray(new QFilter[0]), selectFields, paged);
    }

    private DataSet query(QueryBuilder queryBuilder, QFilter[] filters, String selectFields, boolean paged) {
        ORM orm = ORM.create();
        // Registers this type under its name so the ORM queries with this metadata.
        orm.setDataEntityType(getName(), this);
        if (paged) {
            // Paged: the builder's order-by, start and limit are passed through.
            return orm.queryDataSet(getClass().getName(), getName(), selectFields, filters, queryBuilder.getOrderBys(),
                    queryBuilder.getStart(), queryBuilder.getLimit(), WithEntityEntryDistinctable.get());
        }
        // Unpaged: no order-by, start 0 and limit -1 for all rows.
        return orm.queryDataSet(getClass().getName(), getName(), selectFields, filters, null, 0, -1,
                WithEntityEntryDistinctable.get());
    }
}
