package kd.bos.list.query;

import java.util.Map;

/**
 * IdQuery's shared cache: per cache key a map of entries, prefixed by the list control key
 * ("BILLLIST_cacheId", "BILLLIST_cacheState", "BILLLIST_billDataCount", "BILLLIST_sumResults").
 */
public interface DBCostCache {

    /** Merges the entries into the map of the key. */
    void cacheData(String cacheKey, Map<String, String> map);

    /** All entries of the key; empty, never null, when there are none. */
    Map<String, String> getCacheMap(String cacheKey);
}
