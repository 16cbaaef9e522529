package kd.bos.algo;

import java.util.concurrent.TimeUnit;

/**
 * Options of a cached data set: page size and how long it stays readable (default 20 minutes).
 */
public class CacheHint {

    private int pageSize = 1000;
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(20);

    public CacheHint() {
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }
}
