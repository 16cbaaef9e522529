package kd.bos.db.tx;

/**
 * A transaction scope; closing it ends the scope (commit, or rollback when marked).
 */
public interface TXHandle extends AutoCloseable {

    /**
     * No checked exception, so try-with-resources needs no catch.
     */
    void close();

    /**
     * The scope rolls back instead of committing when its owning handle closes.
     */
    void markRollback();
}
