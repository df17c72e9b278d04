// Stand-in for the host platform: thread pools over JDK executors; awaitAll() waits for every task submitted so far.
package kd.bos.threads;

import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static final LinkedList<Future<?>> PENDING = new LinkedList<>();

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name);
                    t.setDaemon(true);
                    return t;
                });
        return new ThreadPool(executor);
    }

    static synchronized void track(Future<?> future) {
        PENDING.add(future);
    }

    private static synchronized Future<?> next() {
        return PENDING.poll();
    }

    public static void awaitAll() {
        for (Future<?> f = next(); f != null; f = next()) {
            try {
                f.get();
            } catch (ExecutionException e) {
                System.err.println("ERROR pool task failed: " + e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
