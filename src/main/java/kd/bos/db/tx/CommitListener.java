package kd.bos.db.tx;

/**
 * Told once when the transaction it was added to ends.
 */
public interface CommitListener {

    /**
     * rollbacked is true for a rollback, including one after a failed commit.
     */
    void onEnded(boolean rollbacked);
}
