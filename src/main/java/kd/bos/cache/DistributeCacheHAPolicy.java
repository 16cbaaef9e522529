package kd.bos.cache;

/**
 * High-availability options of a distributed cache. With one Redis server the flags are not
 * acted on, so they are not kept.
 */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
        this(false, false);
    }

    /**
     * Both flags are dropped; the default constructor passes false for each.
     */
    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
