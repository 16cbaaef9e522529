package kd.bos.list.query;

import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * The list page of the current thread (page id and list control key, set by the calling list
 * view) and its page-row caches: the key list of IdQuery (DBCostCache) and the row window of
 * SqlQuery (region "form-pagecache"), both kept per page under getCacheKey().
 */
public class PageRowCacheUtils {

    /** Region of SqlQuery's page cache (the name SqlQuery uses). */
    public static final String PAGE_CACHE_REGION = "form-pagecache";

    /**
     * Per thread: a value stays on the thread until it is set again.
     */
    private static final ThreadLocal<String> PAGE_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> CONTROL_KEY = new ThreadLocal<>();

    private PageRowCacheUtils() {
    }

    public static void setPageId(String pageId) {
        PAGE_ID.set(pageId);
    }

    public static String getPageId() {
        return PAGE_ID.get();
    }

    /** Key of the list control; it prefixes the cache entries of that list. */
    public static void setControlKey(String controlKey) {
        CONTROL_KEY.set(controlKey);
    }

    public static String getControlKey() {
        return CONTROL_KEY.get();
    }

    /** Cache key of the current page: account and page id. */
    public static String getCacheKey() {
        // With no page id set, the key ends in "_null".
        return getCacheKey(getPageId());
    }

    private static String getCacheKey(String pageId) {
        // E.g. account 1001 and page "abc" give "pagerowcache_1001_abc".
        return "pagerowcache_" + CacheKeyUtil.getAcctId() + "_" + pageId;
    }

    /** Marks the current page's key-list cache as used: its expiry starts again. */
    public static void touchFlag() {
        // Writes into the DBCostCache key itself; the value is the current time in milliseconds.
        DBCostCacheFactory.distributeCache().put(getCacheKey(), "touchFlag",
                String.valueOf(System.currentTimeMillis()), CacheKeyUtil.getPageCacheKeyTimeout());
    }

    /** Drops both page-row caches of a page and closes the cached data sets they point to. */
    public static void clearPageRowcache(String pageId) {
        String cacheKey = getCacheKey(pageId);
        // Both regions are keyed the same way: IdQuery's key list and SqlQuery's row window.
        DistributeSessionlessCache[] caches = {DBCostCacheFactory.distributeCache(), pageCache()};
        for (DistributeSessionlessCache cache : caches) {
            Map<String, String> map = cache.getAll(cacheKey);
            if (map != null) {
                for (Map.Entry<String, String> e : map.entrySet()) {
                    // Suffix match, since each entry is prefixed by its list control key; this
                    // catches the cacheId of every list on the page.
                    if (e.getKey().endsWith("BILLLIST_cacheId")) {
                        CachedDataSet cds = Algo.getCacheDataSet(e.getValue());
                        // A data set already gone comes back null and is skipped.
                        if (cds != null) {
                            // Closed before the key is removed, because afterwards the ids to find
                            // them are gone.
                            cds.close();
                        }
                    }
                }
            }
            // Drops the whole map of the key, touchFlag included.
            cache.removeType(cacheKey);
        }
    }

    private static DistributeSessionlessCache pageCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(PAGE_CACHE_REGION,
                new DistributeCacheHAPolicy(true, true));
    }
}
