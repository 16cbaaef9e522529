package kd.bos.xdb;

/**
 * A statement-timeout scope opened by {@code DB.timeout(seconds)}; closing it ends the timeout.
 */
public interface QueryTimeout extends AutoCloseable {

    /**
     * Redeclared without throws, so try-with-resources needs no catch.
     */
    void close();
}
