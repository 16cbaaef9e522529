package kd.bos.orm.query.optimize;

public class PrepareJoinDB {

    public static void prepare(QueryTreeNode arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
