package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named thread pools of daemon threads.
 */
public class ThreadPools {

    /**
     * A pool of up to maxSize threads named "name-N"; idle threads end after 60 seconds and
     * tasks wait in a queue while all threads are busy.
     *
     * @param coreSize kept for callers; threads are created on demand up to maxSize
     */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        // Core and maximum are equal because an unbounded queue never grows the pool past its core
        // size. For example, (2, 8) gives 8 threads and (0, 0) gives 1.
        int size = Math.max(1, Math.max(coreSize, maxSize));
        final AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            // Daemon threads do not keep the JVM alive.
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        // Even core threads end after 60 idle seconds, so an unused pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
