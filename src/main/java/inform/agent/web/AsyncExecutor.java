/*
 * Holds the one shared fixed-size pool for request tasks. shutdown stops new tasks, and
 * awaitTermination then waits up to ten seconds. Without a prior shutdown the wait always runs the
 * full ten seconds.
 */
package inform.agent.web;

import inform.agent.Core;
import inform.agent.PhaThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Пул потоков для асинхронной обработки HTTP-запросов (AsmoServlet).
 */
public final class AsyncExecutor {
    /**
     * At least four threads, or one per processor on larger machines. For example, 2 processors
     * give 4 threads and 8 processors give 8.
     */
    private static final int THREADS = Math.max(4, Runtime.getRuntime().availableProcessors());
    private static final ExecutorService pool = PhaThread.newFixedThreadPool(THREADS, THREADS, "web");

    private AsyncExecutor() {
    }

    public static void execute(Runnable task) {
        pool.execute(task);
    }

    public static void shutdown() {
        pool.shutdown();
    }

    public static void awaitTermination() throws InterruptedException {
        if (!pool.awaitTermination(10, TimeUnit.SECONDS))
            Core.logger.warn("long(>10s) termination of AsyncExecutor");
    }
}
