/*
 * Runs a repeating consume loop for one task value on a background thread until it is stopped.
 * execute starts a run for a new round. The run thread consumes while acceptable allows, asks
 * stoppable, fires the registered callbacks, waits on finish until awaken or a timeout, and pauses
 * for the delay before looping. The run thread holds lock except while inside a condition wait, so
 * while a run is active, execute and awaken only get the lock during those waits. The round
 * counter lets a restarted run make an older thread exit.
 */
package shz.accept;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import shz.AccessibleHelp;
import shz.ThreadHelp;

public abstract class AcceptExecutor<T> {

    //线程名称
    private final String threadName;
    //线程池
    private Executor executor;
    //锁
    private final Lock lock;
    //每当一次任务结束时通知
    private final Condition finish;
    //每轮消费休息通知
    private final Condition sleep;
    //每轮断开休息通知
    private final Condition delay;
    //是否释放
    private volatile boolean stop = true;
    //是否等待
    private volatile boolean wait;
    //执行序号, 停止后再次执行时旧的线程据此退出
    private volatile int round;
    //回调
    protected final Map<String, AcceptCallback> callbacks;

    protected AcceptExecutor(final String threadName) {
        this.threadName = threadName;
        this.lock = new ReentrantLock();
        this.finish = lock.newCondition();
        this.sleep = lock.newCondition();
        this.delay = lock.newCondition();
        this.callbacks = new ConcurrentHashMap<>();
    }

    protected AcceptExecutor() {
        // Without an explicit name, the thread name comes from AccessibleHelp.identify for the
        // runtime class.
        this.threadName = AccessibleHelp.identify(getClass());
        this.lock = new ReentrantLock();
        this.finish = lock.newCondition();
        this.sleep = lock.newCondition();
        this.delay = lock.newCondition();
        this.callbacks = new ConcurrentHashMap<>();
    }

    /**
     * 配置是否接受任务，子线程有任务时
     */
    protected boolean acceptable(final T t) {
        return true;
    }

    /**
     * 由子类实现，消费任务
     */
    protected abstract void consumer(final T t);

    /**
     * 休息，到达时间不唤醒
     */
    protected long sleepMicroSeconds(final T t) {
        return 0;
    }

    /**
     * 是否释放线程池
     */
    protected boolean stoppable(final T t) {
        return false;
    }

    /**
     * 完成后等待时间（毫秒）（>0限时等待，<=0一直等待）
     */
    protected long finishMicroSeconds(final T t) {
        return 0;
    }

    /**
     * 循环消费线程池前延时（毫秒）（<=0不休息）
     */
    protected long delayMicroSeconds(final T t) {
        return 5000L;
    }

    /**
     * 如有异常日志策略
     */
    protected void log(final Throwable t) {
        t.printStackTrace();
    }

    //第round次执行是否已停止
    private boolean stopped(final int round) {
        // True once stop is set, or once a newer execute has moved round past the one this thread
        // was started with.
        return stop || round != this.round;
    }

    /**
     * Worker body for one round; the outer loop takes the lock again on each pass, so the lock is
     * briefly free between passes.
     */
    private void run(final T t, final int round) {
        while (!stopped(round)) {
            lock.lock();
            try {
                // Consume pass: each hook call catches its own Throwable, so a failing hook is
                // logged and the loop continues.
                while (!stopped(round)) {
                    boolean acceptable = false;
                    try {
                        acceptable = acceptable(t);
                    } catch (final Throwable th) {
                        log(th);
                    }
                    // A false result or a throwing acceptable ends the consume pass and moves on
                    // to the stoppable and finish phase.
                    if (!acceptable) {
                        break;
                    }
                    try {
                        consumer(t);
                    } catch (final Throwable th) {
                        log(th);
                    }
                    try {
                        final long time = sleepMicroSeconds(t);
                        if (time > 0) {
                            // Awaited in microseconds, releasing the lock meanwhile; nothing in
                            // this class signals sleep, so the timeout ends the pause.
                            sleep.await(time, TimeUnit.MICROSECONDS);
                        }
                    } catch (final Throwable th) {
                        log(th);
                    }
                }
                if (!stopped(round)) {
                    try {
                        // A true result ends this pass and all later ones; the executor is kept
                        // for a later execute.
                        stop = stoppable(t);
                    } catch (final Throwable th) {
                        log(th);
                    }
                }
                if (!stopped(round)) {
                    // awaken() signals finish only while this flag is true.
                    wait = true;
                    if (!stopped(round)) {
                        // Fallback used only if finishMicroSeconds throws.
                        long finishTime = 100L;
                        // Start time, so the time spent in callbacks is taken off the finish wait.
                        final long curMillis = System.currentTimeMillis();
                        try {
                            finishTime = finishMicroSeconds(t);
                            callbacks.values().forEach(AcceptCallback::execute);
                        } catch (final Throwable th) {
                            log(th);
                        }
                        if (finishTime > 0) {
                            // Remaining finish time in milliseconds: a limit of 1000 with
                            // callbacks taking 300 leaves 700; callbacks taking 1300 leave -300;
                            // an exact 0 becomes 100.
                            final long delta = finishTime + curMillis - System.currentTimeMillis();
                            finishTime = delta != 0L ? delta : 100L;
                        } else {
                            // Zero means wait on finish with no time limit.
                            finishTime = 0;
                        }
                        // The lock is held here, so wait is already false only if this same thread
                        // called awaken, for example from a callback.
                        if (wait) {
                            try {
                                if (finishTime > 0) {
                                    finish.await(finishTime, TimeUnit.MILLISECONDS);
                                } else if (finishTime == 0) {
                                    finish.await();
                                }
                            } catch (final InterruptedException e) {
                                log(e);
                            }
                            // Reset after a timeout, so a later awaken does not signal when nobody
                            // is waiting.
                            wait = false;
                        }
                        long delayTime = 0;
                        try {
                            delayTime = delayMicroSeconds(t);
                        } catch (final Throwable th) {
                            log(th);
                        }
                        // The overrun is taken off the delay: delay 5000 with finishTime -300
                        // gives 4700; if the overrun uses up the whole delay, 100 is used.
                        if (delayTime > 0 && finishTime < 0) {
                            final long delta = delayTime + finishTime;
                            delayTime = delta > 0 ? delta : 100;
                        }
                        try {
                            if (delayTime > 0) {
                                // Awaited in milliseconds; no code signals delay, so even after
                                // stop() this pause runs to its end before the thread exits.
                                delay.await(delayTime, TimeUnit.MILLISECONDS);
                            }
                        } catch (final InterruptedException e) {
                            log(e);
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    //执行
    public final void execute(final T t) {
        // Starts a run only when stopped and the lock is free at this moment; otherwise the call
        // does nothing.
        if (stop) {
            if (lock.tryLock()) {
                try {
                    // Checked again under the lock, so two concurrent callers cannot both start a
                    // round.
                    if (stop) {
                        stop = false;
                        if (executor == null) {
                            // Requests a single-thread daemon pool named threadName with a work
                            // queue of one slot.
                            executor = ThreadHelp.getExecutor(
                                    ThreadHelp.TPConfig
                                            .of(threadName)
                                            .tpType(ThreadHelp.TPType.SINGLE_THREAD_EXECUTOR)
                                            .daemon(true)
                                            .workQueue(new LinkedBlockingQueue<>(1))
                            );
                        }
                        // The new round number makes an older run thread exit at its next stopped
                        // check; the new run is queued behind it.
                        final int r = ++round;
                        executor.execute(() -> run(t, r));
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    //唤醒
    private void awaken() {
        // Only cuts short the finish wait; during consuming, callbacks or delay it has no effect.
        lock.lock();
        try {
            if (wait) {
                wait = false;
                finish.signal();
            }
        } catch (final Throwable t) {
            log(t);
        } finally {
            lock.unlock();
        }
    }

    //唤醒
    public final void awaken(final T t) {
        // Restarts the loop if it is stopped, then cuts short a pending finish wait.
        execute(t);
        awaken();
    }

    //判断线程是否停止
    public final boolean isStop() {
        return stop;
    }

    //停止
    public synchronized void stop() {
        // Waking the finish wait lets the run thread see stop; it still completes its delay pause
        // before leaving the loop.
        if (!stop) {
            stop = true;
            awaken();
        }
    }

    //注册回调
    public final void registerCallback(final String code, final AcceptCallback callback) {
        // Registering again with the same code replaces the earlier callback.
        callbacks.put(code, callback);
    }

    //注销回调
    public final void unRegisterCallback(final String code) {
        callbacks.remove(code);
    }

}
