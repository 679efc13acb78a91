/*
 * Builds single-thread executors from a fluent TPConfig: of names the thread, the setters choose
 * type, daemon flag and work queue, and getExecutor turns the config into a ThreadPoolExecutor
 * with one core and one maximum thread.
 */
package shz;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import shz.msg.ServerFailure;

public final class ThreadHelp {

    private ThreadHelp() {
        throw new IllegalStateException();
    }

    //线程池类型
    public enum TPType {
        SINGLE_THREAD_EXECUTOR
    }

    //线程池配置
    public static final class TPConfig {
        private final String threadName;
        private TPType tpType = TPType.SINGLE_THREAD_EXECUTOR;
        private boolean daemon;
        private BlockingQueue<Runnable> workQueue;

        private TPConfig(final String threadName) {
            this.threadName = threadName;
        }

        public static TPConfig of(final String threadName) {
            return new TPConfig(threadName);
        }

        public TPConfig tpType(final TPType tpType) {
            this.tpType = tpType;
            return this;
        }

        public TPConfig daemon(final boolean daemon) {
            this.daemon = daemon;
            return this;
        }

        public TPConfig workQueue(final BlockingQueue<Runnable> workQueue) {
            this.workQueue = workQueue;
            return this;
        }
    }

    public static Executor getExecutor(final TPConfig config) {
        // With TPType holding only SINGLE_THREAD_EXECUTOR, the condition given to requireNon can
        // be true only if tpType was set to null.
        ServerFailure.UnsupportedOperationException.requireNon(config.tpType != TPType.SINGLE_THREAD_EXECUTOR);
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                config.workQueue == null ? new LinkedBlockingQueue<>() : config.workQueue, r -> {
            // The factory reads config each time it makes a thread, so a daemon value changed
            // after getExecutor applies to any replacement thread; all threads share one name.
            final Thread thread = new Thread(r, config.threadName);
            thread.setDaemon(config.daemon);
            return thread;
        });
    }
}
