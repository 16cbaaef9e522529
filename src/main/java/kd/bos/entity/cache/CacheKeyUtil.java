package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of cache keys: the current account, and the page-cache timeout.
 */
public class CacheKeyUtil {

    /** System property with the page-cache timeout in seconds. */
    public static final String PAGE_CACHE_TIMEOUT = "bos.pagecache.timeout";

    /** The current account (tenant) id; null when there is none. */
    public static String getAcctId() {
        // Read from the current RequestContext; null when the request has no account.
        return RequestContext.get().getAccountId();
    }

    /** Page-cache timeout in seconds: system property bos.pagecache.timeout, default 1800. */
    public static int getPageCacheKeyTimeout() {
        // Integer.getInteger returns 1800 when the property is unset or not a valid integer.
        return Integer.getInteger(PAGE_CACHE_TIMEOUT, 1800);
    }
}
