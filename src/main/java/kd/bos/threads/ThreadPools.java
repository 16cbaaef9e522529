package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPools {

    public static ExecutorService newCachedExecutorService(String arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("TODO");
    }
}
