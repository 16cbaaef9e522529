package kd.bos.cache;

public class CacheConfigInfo {

    public CacheConfigInfo() {
    }

    public void setMaxMemSize(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setTimeout(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
