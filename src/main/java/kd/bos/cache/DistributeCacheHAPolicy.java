package kd.bos.cache;

/**
 * High-availability options of a distributed cache. With one Redis server the flags are only
 * kept, not acted on.
 */
public class DistributeCacheHAPolicy {

    private final boolean first;
    private final boolean second;

    public DistributeCacheHAPolicy() {
        this(false, false);
    }

    public DistributeCacheHAPolicy(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "DistributeCacheHAPolicy(" + first + ", " + second + ")";
    }
}
