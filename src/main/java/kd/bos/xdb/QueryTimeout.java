package kd.bos.xdb;

public interface QueryTimeout extends AutoCloseable {

    void close();
}
