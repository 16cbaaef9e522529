package kd.bos.orm.query.multi;

import kd.bos.orm.query.optimize.QueryTreeNode;

/**
 * Plan helpers. A plan is always one leaf in one database, so there is nothing to merge.
 */
public class QueryUtils {

    private QueryUtils() {
    }

    /**
     * Leaves the tree unchanged; root is not read, even when null.
     */
    public static void joinInSameDatabase(QueryTreeNode root) {
    }
}
