package kd.bos.orm.query.optimize;

/**
 * Plan helper. Every route shares one database, so nodes need no database annotation.
 */
public class PrepareJoinDB {

    private PrepareJoinDB() {
    }

    /**
     * Leaves the tree unchanged; root is not read, even when null.
     */
    public static void prepare(QueryTreeNode root) {
    }
}
