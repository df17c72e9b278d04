// Stand-in for the host platform: a thread pool that carries the caller's request context to its threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task, RequestContext context) {
        ThreadPools.track(executor.submit(() -> {
            RequestContext.set(context);
            task.run();
        }));
    }
}
