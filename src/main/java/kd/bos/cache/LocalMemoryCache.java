package kd.bos.cache;

public interface LocalMemoryCache {
}
