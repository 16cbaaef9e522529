package kd.bos.trace;

/**
 * A traced section of work; closing it ends the span.
 */
public interface TraceSpan extends AutoCloseable {

    /**
     * Redeclared without throws, so try-with-resources needs no catch.
     */
    @Override
    void close();

    void addTag(String key, String value);
}
