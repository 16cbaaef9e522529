/*
 * Backs every DBCostCache with one shared distributed cache region, so all instances read and
 * write the same per-key string maps, which expire after the page-cache timeout.
 */
package kd.bos.list.query;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * Makes the DBCostCache of IdQuery: one map of strings per cache key in the distributed cache
 * (region "form-dbcostcache"), expiring after the page-cache timeout.
 */
public class DBCostCacheFactory {

    static final String REGION = "form-dbcostcache";

    private DBCostCacheFactory() {
    }

    public static DBCostCache createCache() {
        return new DBCostCache() {
            @Override
            public void cacheData(String cacheKey, Map<String, String> map) {
                // The page-cache timeout from CacheKeyUtil is passed as a number of seconds.
                distributeCache().put(cacheKey, map, CacheKeyUtil.getPageCacheKeyTimeout(), TimeUnit.SECONDS);
            }

            @Override
            public Map<String, String> getCacheMap(String cacheKey) {
                // A key never written, or already expired, can come back as null; an empty map is
                // returned in its place so callers need no null check.
                Map<String, String> map = distributeCache().getAll(cacheKey);
                return map == null ? new HashMap<>() : map;
            }
        };
    }

    /**
     * The region is looked up on each call rather than held; PageRowCacheUtils uses it too, to
     * touch and clear the same entries.
     */
    static DistributeSessionlessCache distributeCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION,
                new DistributeCacheHAPolicy(true, true));
    }
}
