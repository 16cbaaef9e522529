package kd.bos.db.tx;

public interface TXHandle extends AutoCloseable {

    void close();

    void markRollback();
}
