package kd.bos.orm.query.multi;

import kd.bos.orm.query.optimize.QueryTreeNode;

public class QueryUtils {

    public static void joinInSameDatabase(QueryTreeNode arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
