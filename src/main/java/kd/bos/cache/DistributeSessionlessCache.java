package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Distributed cache of one region: a type is a map of string keys to string values; plain int
 * timeouts are seconds and expire the whole type. List values live under their own single key.
 */
public interface DistributeSessionlessCache {

    /** Replaces the list under the key (an empty array is kept as an empty list). */
    void addList(String key, String[] values, int timeoutSeconds);

    /** The value, or null. */
    Object get(String type, String key);

    /** All entries of the type; an empty map when there are none. */
    Map<String, String> getAll(String type);

    /**
     * Keys of the type whose names start with the prefix; matching is case-sensitive.
     */
    List<String> getKeysWithPrefix(String type, String prefix);

    /** The list under the key, or null when absent. */
    String[] getList(String key);

    /** Merges the entries into the type. */
    void put(String type, Map<String, String> values);

    /**
     * The timeout in seconds covers the whole type, not just these entries; zero or less leaves
     * any existing expiry as it is.
     */
    void put(String type, Map<String, String> values, int timeoutSeconds);

    void put(String type, Map<String, String> values, int timeout, TimeUnit unit);

    void put(String type, String key, String value);

    /**
     * As with the map form, the timeout applies to the whole type.
     */
    void put(String type, String key, String value, int timeoutSeconds);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    /**
     * Deletes every entry of the type at once.
     */
    void removeType(String type);
}
