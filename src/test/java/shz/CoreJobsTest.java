/*
 * Drives four core utilities the way callers use them. It checks Response factories with their
 * code, message and payload, and interface proxies routed through one handler. It also checks
 * EtlHelp's reader/saver batching across empty, small and large inputs and failures on either
 * side. Last come AcceptExecutor's background rounds with awaken, stop and restart. Concurrent
 * tests run under preemptive timeouts, so a deadlock fails the test instead of hanging the run.
 */
package shz;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import shz.accept.AcceptExecutor;
import shz.msg.ClientFailure;
import shz.msg.ServerFailure;
import shz.msg.Success;

// Response, InterfaceProxy, EtlHelp and AcceptExecutor as callers use them
class CoreJobsTest {

    @Test
    void response() {
        assertTrue(Response.ok().isOk());
        Response<String> ok = Response.ok("p");
        assertEquals(List.of(Success.OK.code(), Success.OK.msg(), "p"), List.of(ok.getCode(), ok.getMsg(), ok.getPayload()));
        assertEquals(1, Response.ok(Success.OK, 1).getPayload());
        // The no-argument fail defaults to the internal error code.
        Response<Object> fail = Response.fail();
        assertFalse(fail.isOk());
        assertEquals(ServerFailure.INTERNAL_ERROR.code(), fail.getCode());
        Response<Object> invalid = Response.fail(ClientFailure.INVALID_SIGNATURE);
        assertEquals(List.of(ClientFailure.INVALID_SIGNATURE.code(), ClientFailure.INVALID_SIGNATURE.msg()), List.of(invalid.getCode(), invalid.getMsg()));
        // Mapping a Response transforms only the payload ("abc" to 3) and keeps the ok status.
        Response<Integer> mapped = Response.of(Response.ok("abc"), String::length);
        assertEquals(3, mapped.getPayload());
        assertTrue(mapped.isOk());
        // The boolean factory gives an ok Response only for true.
        assertTrue(Response.of(true).isOk());
        assertFalse(Response.of(false).isOk());
    }

    interface Calc {
        int add(int a, int b);

        String name();

        void touch();
    }

    @Test
    void interfaceProxy() {
        List<String> calls = new ArrayList<>();
        // The handler sees each call's Method and arguments and returns the result. It also
        // records names, showing that even a call that then fails reached the handler.
        Calc calc = InterfaceProxy.getProxy(Calc.class, p -> {
            calls.add(p.getMethod().getName());
            return switch (p.getMethod().getName()) {
                case "add" -> (Integer) p.getArgs()[0] + (Integer) p.getArgs()[1];
                // name is declared to return String but the handler answers an Integer. The proxy
                // reports that mismatch as PRException with the NoSuchMethodException code, while
                // the String returned for void touch is accepted.
                case "name" -> 7;
                default -> "ignored";
            };
        });
        assertEquals(5, calc.add(2, 3));
        calc.touch();
        PRException e = assertThrows(PRException.class, calc::name);
        assertEquals(ServerFailure.NoSuchMethodException.code(), e.getCode());
        assertEquals(List.of("add", "touch", "name"), calls);
        // Object implements no interface, so there is nothing to proxy and getProxy throws
        // PRException.
        assertThrows(PRException.class, () -> InterfaceProxy.getProxy(Object.class, p -> null));
        // a class gives a proxy of its interfaces
        Runnable task = InterfaceProxy.getProxy(Thread.class, p -> calls.add(p.getMethod().getName()));
        task.run();
        assertEquals(List.of("add", "touch", "name", "run"), calls);
    }

    @Test
    void etlSavesEveryFilteredItemOnceInBatches() throws InterruptedException {
        // Each size runs 20 times to expose ordering races between reader and saver. Sizes are 0
        // (no batches), 3 (0 dropped, leaving [1, 2]) and 50 (40 kept, so at least 10 batches of
        // at most 4).
        for (int n : new int[]{0, 3, 50}) {
            for (int run = 0; run < 20; run++) {
                List<List<Integer>> batches = new CopyOnWriteArrayList<>();
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> EtlHelp.<Integer>execute(
                        c -> IntStream.range(0, n).forEach(c::accept), b -> batches.add(new ArrayList<>(b)), i -> i % 5 != 0, 4));
                assertTrue(batches.stream().allMatch(b -> b.size() <= 4), batches::toString);
                // The flattened batches equal the filtered input in order, so every kept item is
                // saved exactly once and order is preserved.
                assertEquals(IntStream.range(0, n).filter(i -> i % 5 != 0).boxed().collect(Collectors.toList()),
                        batches.stream().flatMap(List::stream).collect(Collectors.toList()));
            }
        }
        // no fetchSize: every item in one batch once the producer is done
        List<List<Integer>> all = new CopyOnWriteArrayList<>();
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> EtlHelp.<Integer>execute(
                c -> IntStream.range(0, 5).forEach(c::accept), b -> all.add(new ArrayList<>(b)), null, 0));
        assertEquals(List.of(List.of(0, 1, 2, 3, 4)), all);
        // a failed read is thrown once what was read is saved
        List<Integer> saved = new CopyOnWriteArrayList<>();
        assertThrows(PRException.class, () -> EtlHelp.<Integer>execute(c -> {
            c.accept(1);
            throw new IllegalStateException("read");
        }, saved::addAll, null, 4));
        // The item read before the failure still reaches the saver. The reader's
        // IllegalStateException surfaces as PRException, while the saver's failure below surfaces
        // unwrapped.
        assertEquals(List.of(1), saved);
        // a failed save releases the reader waiting on a full queue
        CountDownLatch read = new CountDownLatch(1);
        // With a batch size of 2 and 100 items, the reader fills its queue and blocks. The latch
        // proves it was released after the saver threw, instead of waiting forever.
        assertThrows(IllegalStateException.class, () -> EtlHelp.<Integer>execute(c -> {
            try {
                IntStream.range(0, 100).forEach(c::accept);
            } finally {
                read.countDown();
            }
        }, b -> {
            throw new IllegalStateException("save");
        }, null, 2));
        assertTrue(read.await(5, TimeUnit.SECONDS));
    }

    @Test
    void acceptExecutorRunsRoundsUntilStopped() {
        Queue<Integer> tasks = new ConcurrentLinkedQueue<>(List.of(1, 2, 3));
        List<Integer> done = Collections.synchronizedList(new ArrayList<>());
        Semaphore rounds = new Semaphore(0);
        AtomicInteger removed = new AtomicInteger();
        // Each round consumes one element at a time while the queue is non-empty, with a 300
        // microsecond delay.
        AcceptExecutor<Queue<Integer>> executor = new AcceptExecutor<>("accept-test") {
            @Override
            protected boolean acceptable(Queue<Integer> q) {
                return !q.isEmpty();
            }

            @Override
            protected void consumer(Queue<Integer> q) {
                done.add(q.poll());
            }

            @Override
            protected long delayMicroSeconds(Queue<Integer> q) {
                return 300;
            }
        };
        // the callback holds the round open, so the awaken below comes while it runs
        executor.registerCallback("round", () -> {
            rounds.release();
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(200));
        });
        // A callback registered and then unregistered must never fire; the removed count is
        // checked at the end.
        executor.registerCallback("removed", removed::incrementAndGet);
        executor.unRegisterCallback("removed");
        // A newly built executor reports itself stopped until execute starts it.
        assertTrue(executor.isStop());
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            executor.execute(tasks);
            // The first round drains all three queued elements before the round callback releases
            // the semaphore.
            assertTrue(rounds.tryAcquire(5, TimeUnit.SECONDS));
            assertEquals(List.of(1, 2, 3), done);
            assertFalse(executor.isStop());
            tasks.add(4);
            // awaken comes while the round callback is still parked, and the next round still
            // picks up the element added meanwhile.
            executor.awaken(tasks);
            assertTrue(rounds.tryAcquire(5, TimeUnit.SECONDS));
            assertEquals(List.of(1, 2, 3, 4), done);
            executor.stop();
            assertTrue(executor.isStop());
            // executed again while the stopped thread waits out its delay: that thread quits and a new one takes the new queue
            Queue<Integer> next = new ConcurrentLinkedQueue<>(List.of(5));
            while (executor.isStop()) executor.execute(next);
            assertTrue(rounds.tryAcquire(5, TimeUnit.SECONDS));
            assertEquals(List.of(1, 2, 3, 4, 5), done);
            executor.stop();
        });
        assertEquals(0, removed.get());
    }
}
