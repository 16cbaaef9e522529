package kd.bos.algo;

import java.util.concurrent.TimeUnit;

/**
 * Options of a cached data set: how long it stays readable (default 20 minutes). A page size may
 * be set but is not kept: a cached set is read by any range.
 */
public class CacheHint {

    /**
     * Kept in milliseconds; setTimeout converts, so 90 seconds becomes 90000.
     */
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(20);

    public CacheHint() {
    }

    public void setPageSize(int pageSize) {
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }
}
