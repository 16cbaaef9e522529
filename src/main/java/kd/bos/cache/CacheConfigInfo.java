package kd.bos.cache;

/**
 * Options of a local memory cache: entry timeout in seconds (0 = none) and maximum entry count
 * (0 = no limit).
 */
public class CacheConfigInfo {

    /**
     * Zero (the default) or negative means no expiry; for maxMemSize the same means no size limit.
     */
    private int timeout;
    private int maxMemSize;

    public CacheConfigInfo() {
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
