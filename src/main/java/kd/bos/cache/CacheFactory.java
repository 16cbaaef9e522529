package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Gives the caches: distributed ones kept in Redis (system property {@code redis.url}) and
 * local in-process ones. Nothing connects until a cache is used.
 */
public abstract class CacheFactory {

    /**
     * The one shared factory; its cache maps live as long as the process.
     */
    private static final CacheFactory COMMON = new CacheFactory() {
    };

    private final ConcurrentMap<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The in-process cache of that tenant and region; the config applies when it is created. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo config) {
        // The key joins tenant and region with "|". Config is read only on first creation; later
        // calls get the existing cache whatever config they pass.
        return locals.computeIfAbsent(accountId + "|" + region, k -> new GuavaLocalCache(config));
    }

    /** The distributed cache of that region (the region name prefixes its Redis keys). */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        // One cache object per region; the HA policy is not used, and creating the cache does not
        // connect to Redis.
        return distributed.computeIfAbsent(region, RedisSessionlessCache::new);
    }

    private static final class GuavaLocalCache implements LocalMemoryCache {
        private final Cache<String, Object> cache;

        GuavaLocalCache(CacheConfigInfo config) {
            CacheBuilder<Object, Object> b = CacheBuilder.newBuilder();
            // A null config, or a zero or negative value, leaves that limit off; expiry counts
            // from the last write, not the last read.
            if (config != null && config.getTimeout() > 0) {
                b.expireAfterWrite(config.getTimeout(), TimeUnit.SECONDS);
            }
            if (config != null && config.getMaxMemSize() > 0) {
                b.maximumSize(config.getMaxMemSize());
            }
            cache = b.build();
        }

        @Override
        public Object get(String key) {
            // getIfPresent never loads; a missing or expired key gives null.
            return cache.getIfPresent(key);
        }

        @Override
        public void put(String key, Object value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.invalidate(key);
        }
    }
}
