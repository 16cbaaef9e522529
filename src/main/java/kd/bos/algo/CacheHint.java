package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    public CacheHint() {
    }

    public void setPageSize(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setTimeout(long arg0, TimeUnit arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
