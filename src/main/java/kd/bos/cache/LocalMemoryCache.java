package kd.bos.cache;

/**
 * In-process cache of one tenant and region, with entry timeout and maximum size.
 */
public interface LocalMemoryCache {

    /** The value under the key, or null. */
    Object get(String key);

    /**
     * Replaces any existing value under the key; the write restarts the entry's timeout.
     */
    void put(String key, Object value);

    void remove(String key);
}
