package kd.bos.orm.query.optimize;

import java.util.List;
import kd.bos.orm.query.multi.EntityQuery;

public class QueryTreeNode {

    public static QueryTreeNode create(List<EntityQuery> arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public EntityQuery getQuery() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isLeaf() {
        throw new UnsupportedOperationException("TODO");
    }
}
