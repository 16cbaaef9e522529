package kd.bos.orm.query.optimize;

import java.util.List;
import kd.bos.orm.query.multi.EntityQuery;

/**
 * Node of a query plan; a plan of this ORM is a single leaf holding its one query.
 */
public class QueryTreeNode {

    private final EntityQuery query;

    private QueryTreeNode(EntityQuery query) {
        this.query = query;
    }

    public static QueryTreeNode create(List<EntityQuery> queries) {
        // Only the first query is kept, and an empty list throws IndexOutOfBoundsException.
        return new QueryTreeNode(queries.get(0));
    }

    public EntityQuery getQuery() {
        return query;
    }

    public boolean isLeaf() {
        // Always a leaf, so walks over the plan stop here.
        return true;
    }
}
