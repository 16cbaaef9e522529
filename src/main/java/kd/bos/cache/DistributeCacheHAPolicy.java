package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean arg0, boolean arg1) {
    }
}
