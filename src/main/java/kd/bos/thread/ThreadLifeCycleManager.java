package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
