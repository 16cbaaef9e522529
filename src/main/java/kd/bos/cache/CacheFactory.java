package kd.bos.cache;

public abstract class CacheFactory {

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String arg0, String arg1, CacheConfigInfo arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public static CacheFactory getCommonCacheFactory() {
        throw new UnsupportedOperationException("TODO");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String arg0, DistributeCacheHAPolicy arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
