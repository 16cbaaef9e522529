package kd.bos.entity.cache;

public class CacheKeyUtil {

    public static String getAcctId() {
        throw new UnsupportedOperationException("TODO");
    }

    public static int getPageCacheKeyTimeout() {
        throw new UnsupportedOperationException("TODO");
    }
}
