package kd.bos.dataentity.trace;

/**
 * A traced data-entity operation; closing it ends the span.
 */
public interface EntityTraceSpan extends AutoCloseable {

    /**
     * Overriding without throws Exception lets try-with-resources use a span without a catch
     * block.
     */
    @Override
    void close();

    /** Records an object tag (kept as its string form). */
    void addLocaleTag(String key, Object value);

    void addTag(String key, String value);

    /** True when tags are recorded, so callers may skip building them otherwise. */
    boolean isRealtime();
}
