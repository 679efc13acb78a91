/*
 * Streams items from a producer callback into batched saves on the calling thread. The producer
 * runs asynchronously and offers each item that passes the filter to a shared concurrent queue,
 * while the caller drains up to fetchSize items at a time into batchSave. The two sides throttle
 * each other through wait0, which swaps a shared one-shot latch and raises a flag for the side
 * that is waiting, so the other side can count it down.
 */
package shz;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class EtlHelp {
    private EtlHelp() {
        throw new IllegalStateException();
    }

    /**
     * <pre>
     *      将单条插入改为批量插入 提高效率
     *      插入过程不要声明事务
     * </pre>
     *
     * @param runnable  运行器 在该运行器中插入数据 size为批量插入的batch
     * @param batchSave 数据库批量插入方法
     * @param filter    过滤符
     * @param fetchSize 每次插入多少条数据
     * @param <T>       泛型
     */
    public static <T> void execute(Consumer<Consumer<T>> runnable, Consumer<List<T>> batchSave, Predicate<T> filter, int fetchSize) {
        // The queue is capped at twice the batch size, with a half-mark of one batch: fetchSize
        // 2000 gives permits 4000 and a half-mark of 2000. A non-positive or very large fetchSize
        // removes the cap.
        int permits = fetchSize > 0 && fetchSize < Integer.MAX_VALUE >> 1 ? fetchSize << 1 : Integer.MAX_VALUE;
        Queue<T> queue = new ConcurrentLinkedQueue<>();
        AtomicReference<CountDownLatch> latch = new AtomicReference<>();
        AtomicBoolean waitFrom = new AtomicBoolean(), waitTo = new AtomicBoolean(), stop = new AtomicBoolean();
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            try {
                runnable.accept(t -> {
                    if (filter != null && !filter.test(t)) return;
                    queue.offer(t);
                    // Wakes a waiting consumer as soon as a full batch (half the permits) is
                    // queued.
                    if (waitTo.get() && queue.size() >= permits >>> 1)
                        latch.get().countDown();
                    while (queue.size() >= permits) {
                        //保存端已停止(如保存失败)时不再等待
                        if (stop.get()) throw new CancellationException();
                        wait0(latch, waitFrom, waitTo);
                    }
                });
            } catch (Throwable t) {
                throw PRException.of(t);
            } finally {
                // Wakes the consumer when the producer ends, normally or by failure, so it sees
                // that the future is done.
                if (waitTo.get()) latch.get().countDown();
            }
        });
        try {
            wait0(latch, waitTo, waitFrom);
            List<T> values = new LinkedList<>();
            // With fetchSize <= 0 nothing is drained inside this loop; it only waits for the
            // producer to finish, and the final drain below saves everything as one batch.
            while (!future.isDone() && !future.isCancelled() || fetchSize > 0 && !queue.isEmpty()) {
                // Releases a producer stalled on a full queue once the backlog falls to half the
                // permits.
                if (waitFrom.get() && queue.size() <= permits >>> 1)
                    latch.get().countDown();
                while (queue.size() > 0 && values.size() < fetchSize)
                    values.add(queue.remove());
                if (values.size() > 0) {
                    batchSave.accept(values);
                    values.clear();
                } else
                    wait0(latch, waitTo, waitFrom);
            }
            while (queue.size() > 0)
                values.add(queue.remove());
            if (values.size() > 0) batchSave.accept(values);
        } finally {
            // Set even when batchSave throws, so a producer blocked on a full queue ends with
            // CancellationException instead of looping on a queue nobody drains.
            stop.set(true);
        }
        //读取或过滤失败时抛出其异常
        try {
            future.join();
        } catch (CompletionException e) {
            throw PRException.of(e.getCause());
        }
    }

    /**
     * Counts down the current latch if the other side's flag is set, installs a fresh latch, and
     * marks this side as waiting for at most 1 ms. Because the wait is this short, a missed signal
     * only costs a retry.
     */
    private static void wait0(AtomicReference<CountDownLatch> latch, AtomicBoolean wait, AtomicBoolean down) {
        if (down.get()) latch.get().countDown();
        latch.set(new CountDownLatch(1));
        try {
            wait.set(true);
            latch.get().await(1, TimeUnit.MILLISECONDS);
            wait.set(false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw PRException.of(e);
        }
    }

    public static <T> void execute(Consumer<Consumer<T>> runnable, Consumer<List<T>> batchSave, Predicate<T> filter) {
        execute(runnable, batchSave, filter, 2000);
    }
}
