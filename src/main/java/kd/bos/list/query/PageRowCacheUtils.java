package kd.bos.list.query;

public class PageRowCacheUtils {

    public static void clearPageRowcache(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getCacheKey() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getControlKey() {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getPageId() {
        throw new UnsupportedOperationException("TODO");
    }

    public static void touchFlag() {
        throw new UnsupportedOperationException("TODO");
    }
}
