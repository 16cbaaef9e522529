package kd.bos.thread;

import kd.bos.context.RequestContext;

/**
 * Wraps tasks run on pool threads so that no request context outlives the task.
 */
public class ThreadLifeCycleManager {

    /** Runs the task, then leaves the pool thread with an empty request context. */
    public static Runnable wrapRunnable(Runnable task) {
        return () -> {
            try {
                task.run();
            } finally {
                // This runs in finally, so the context is cleared even when the task throws; the
                // exception still propagates.
                RequestContext.set(null);
            }
        };
    }
}
