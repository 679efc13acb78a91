/*
 * Exercises the in-memory caches, ObjectPool, SingleCache, cache-key generation, and RedisCache's
 * flow around annotated methods. evictsAndExpires holds the eviction and expiry rules; the LRU and
 * LFU tests share it, and the multithreaded test runs it again, with the boolean choosing the key
 * the second eviction must remove. MemoryRedis backs RedisCache's storage hooks with a HashMap, so
 * a test can count how often Repo's methods really run and read the stored keys. Operations a
 * cache does not support must throw PRException with the UnsupportedOperationException failure
 * code.
 */
package shz.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import shz.PRException;
import shz.cache.redis.HashKey;
import shz.cache.redis.Jco;
import shz.cache.redis.RedisCache;
import shz.cache.redis.RedisCacheable;
import shz.msg.ServerFailure;

class CacheTest {

    private static void assertUnsupported(Runnable call) {
        // Compares the failure code carried by the PRException, not its message.
        assertEquals(ServerFailure.UnsupportedOperationException.code(), assertThrows(PRException.class, call::run).getCode());
    }

    @Test
    void mapCache() {
        MapCache<String, Integer> cache = new MapCache<>(8);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        assertEquals(1, cache.get("a"));
        assertTrue(cache.containsKey("b"));
        assertEquals(3, cache.size());
        cache.delete("a");
        cache.delete(Set.of("b"));
        assertNull(cache.get("a"));
        assertFalse(cache.containsKey("b"));
        assertEquals(1, cache.size());
        cache.clear();
        assertEquals(0, cache.size());
        // MapCache has no timed overloads, so both timed calls must fail.
        assertUnsupported(() -> cache.get("c", 1L));
        assertUnsupported(() -> cache.put("c", 1, 1L));
    }

    // the same eviction and expiry rules for both capacity-bound caches
    private static void evictsAndExpires(Cache<String, Integer> cache, boolean lru) throws InterruptedException {
        // With capacity 3, a is read twice, b once and c never before d arrives.
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        assertEquals(1, cache.get("a"));
        assertEquals(1, cache.get("a"));
        assertEquals(2, cache.get("b"));
        cache.put("d", 4);
        // lru: c is the least recently used; lfu: c is used least (b and c tie on the others)
        assertFalse(cache.containsKey("c"));
        assertEquals(List.of(1, 2, 4), List.of(cache.get("a"), cache.get("b"), cache.get("d")));
        cache.put("e", 5);
        // Reads on the line above leave a, b and d read once more each. Under LRU, a is the oldest
        // read. Under LFU, d has the fewest uses (1 read, against 3 for a and 2 for b).
        assertFalse(cache.containsKey(lru ? "a" : "d"));
        assertEquals(3, cache.size());
        Thread.sleep(30);
        // After 30 ms, an age limit of 10 ms makes e count as absent, and the next line shows it
        // is removed; b, with a 10 s limit, is still returned.
        assertNull(cache.get("e", 10L));
        assertFalse(cache.containsKey("e"));
        assertEquals(2, cache.get("b", 10_000L));
        cache.delete("b");
        assertNull(cache.get("b"));
        cache.put("f", 6);
        cache.clear();
        // After clear the cache remains usable, as g shows.
        assertEquals(0, cache.size());
        cache.put("g", 7);
        assertEquals(7, cache.get("g"));
    }

    @Test
    void lruCache() throws InterruptedException {
        evictsAndExpires(new LruCache<>(3), true);
    }

    @Test
    void lfuCache() throws InterruptedException {
        evictsAndExpires(new LfuCache<>(3), false);
    }

    @Test
    void objectPool() {
        AtomicInteger made = new AtomicInteger();
        List<Integer> closed = new ArrayList<>();
        Supplier<Integer> supplier = made::incrementAndGet;
        Consumer<Integer> close = closed::add;
        // The pool starts with one object already made (size 1), which first receives, so the
        // supplier's count goes 1, then 2.
        ObjectPool<Integer> pool = new ObjectPool<>(supplier, close, 2, 1, RefType.SOFT, null);
        assertEquals(1, pool.size());
        Integer first = pool.get();
        Integer second = pool.get();
        assertEquals(List.of(1, 2), List.of(first, second));
        // at capacity, get waits for another thread to release
        CompletableFuture.runAsync(() -> {
            // The release comes 100 ms later, so get must wait and then return the released
            // object.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
            pool.release(first);
        });
        // A preemptive timeout fails the test instead of hanging if get never wakes.
        assertEquals(first, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> pool.get()));
        pool.release(first);
        pool.release(second);
        // Only one idle object is kept, so releasing second closes it; that is why second heads
        // the closed list.
        assertEquals(1, pool.size());
        // apply borrows the idle object, passes it to the function, then returns it to the pool.
        assertEquals(first, pool.apply(e -> e));
        pool.accept(e -> assertEquals(first, e));
        // clear closes the remaining idle object, first, and empties the pool.
        pool.clear();
        // past maxIdle a released object is closed
        assertEquals(List.of(second, first), closed);
        assertEquals(0, pool.size());
        Integer third = pool.get();
        // After clear, a new object is made, so the counter reaches 3.
        assertEquals(3, third);
        pool.release(third);
        assertEquals(third, pool.get());
        assertUnsupported(() -> pool.get(null));
        assertUnsupported(() -> pool.put(null, 1));
        assertUnsupported(() -> pool.delete((Void) null));

        ObjectPool<Object> plain = new ObjectPool<>(Object::new, 2);
        // This pool does not wait at 2: a third get makes another object, and size counts 3.
        Object a = plain.get(), b = plain.get(), c = plain.get();
        assertEquals(3, plain.size());
        assertNotSame(a, c);
        plain.release(c);
        assertSame(c, plain.get());

        // no reference queue: a pooled object the collector took is made again
        List<Object> refs = new ArrayList<>();
        // Only the first object is held weakly, so once pooled it can be collected. Later objects
        // are kept strongly so the test can compare against them.
        ObjectPool<Object> weak = new ObjectPool<>(() -> {
            Object o = new Object();
            refs.add(refs.isEmpty() ? new WeakReference<>(o) : o);
            return o;
        }, o -> { }, 2, 1, RefType.WEAK, null);
        WeakReference<?> pooled = (WeakReference<?>) refs.get(0);
        // Requests collection up to 100 times until the weak reference clears.
        for (int i = 0; i < 100 && pooled.get() != null; i++) System.gc();
        assertNull(pooled.get());
        // The pool must notice the cleared reference and supply a new object, the second one made.
        Object fresh = weak.get();
        assertSame(refs.get(1), fresh);
    }

    @Test
    void poolAndLruUnderSeveralThreads() throws Exception {
        // Four threads run 3000 rounds each, and inUse.add fails if accept ever lends one object
        // to two threads at once.
        ObjectPool<Object> pool = new ObjectPool<>(Object::new, 4);
        LruCache<Integer, Integer> lru = new LruCache<>(16);
        LfuCache<Integer, Integer> lfu = new LfuCache<>(8);
        Set<Object> inUse = ConcurrentHashMap.newKeySet();
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++)
            runs.add(threads.submit(() -> {
                for (int i = 0; i < 3000; i++) {
                    pool.accept(o -> assertTrue(inUse.add(o) && inUse.remove(o)));
                    // Key ranges of 40 and 20 exceed the capacities of 16 and 8, so eviction runs
                    // constantly under concurrent access.
                    lru.put(i % 40, i);
                    lru.get((i * 7) % 40);
                    lfu.put(i % 20, i);
                    lfu.get((i * 7) % 20);
                }
            }));
        // Future.get rethrows any assertion failure from a thread and caps the wait at 20 s.
        for (Future<?> run : runs) run.get(20, TimeUnit.SECONDS);
        threads.shutdown();
        lru.clear();
        evictsAndExpires(new LruCache<>(3), true);
    }

    @Test
    void singleCache() {
        AtomicInteger made = new AtomicInteger();
        // The supplier numbers each build, so the array's content shows which build is returned.
        SingleCache<int[]> cache = new SingleCache<>(() -> new int[]{made.incrementAndGet()});
        int[] one = cache.get();
        assertSame(one, cache.get());
        assertSame(one, cache.getNonNull());
        cache.clear();
        // clear drops the held value, and the next getNonNull builds again, giving 2.
        assertEquals(2, cache.getNonNull()[0]);
    }

    static class User {
        String name = "ann";
        int age = 30;
    }

    static class Repo {
        final AtomicInteger runs = new AtomicInteger();

        @RedisCacheable(key = "user", operate = Jco.GET)
        public List<String> find(@CacheKey(keys = "name") User user, @CacheKey int page, @HashKey String tenant) {
            runs.incrementAndGet();
            // The tenant "none" yields an empty list, to test how empty results are remembered.
            return "none".equals(tenant) ? List.of() : List.of(user.name + page + tenant);
        }

        @RedisCacheable(key = "user", operate = Jco.DEL)
        public String drop(@CacheKey(keys = "name") User user, @CacheKey int page) {
            runs.incrementAndGet();
            return "dropped";
        }

        /**
         * Has no annotation, so its results are never cached.
         */
        public String plain(String s) {
            runs.incrementAndGet();
            return s;
        }
    }

    @Test
    void generateKey() throws NoSuchMethodException {
        Method find = Repo.class.getMethod("find", User.class, int.class, String.class);
        // The key is the prefix, then name-<value> from User, then the page; tenant is left out
        // because it carries HashKey, not CacheKey.
        assertEquals("user:name-ann:2", Cache.generateKey("user", new Object[]{new User(), 2, "t"}, find.getParameters(), CacheKey.class, CacheKey::keys));
        // With HashKey only tenant counts, and the empty prefix leaves just "t" with no separator.
        assertEquals("t", Cache.generateKey("", new Object[]{new User(), 2, "t"}, find.getParameters(), HashKey.class, HashKey::keys));
        // A bean alone contributes each field as name-value, sorted by name, so age comes before
        // name.
        assertEquals("k:age-30:name-ann", Cache.generateKey("k", new User()));
        // The test expects 7 to be left out when further values follow, yet used when it is the
        // only value.
        assertEquals("k:x:y", Cache.generateKey("k", 7, "x", "y"));
        assertEquals("k:7", Cache.generateKey("k", 7));
    }

    // a caller's RedisCache whose storage is a map in memory
    static class MemoryRedis extends RedisCache {
        /**
         * Holds both cached results and empty markers, each under its own key.
         */
        final Map<String, Object> store = new HashMap<>();

        /**
         * A stored marker tells RedisCache that the value is already known to be empty.
         */
        @Override protected boolean isNull(CacheParam p) { return store.containsKey(p.nullKey()); }

        @Override protected Object get(CacheParam p) { return store.get(p.key()); }

        @Override protected boolean notMatch(CacheParam p) { return false; }

        @Override protected boolean setPossibleNull(CacheParam p) { return true; }

        @Override protected void setNull(CacheParam p) { store.put(p.nullKey(), ""); }

        /**
         * DEL removes the cached key; any other operation stores the response only when it is not
         * empty.
         */
        @Override protected void after(CacheParam p, Object response) {
            if (p.operate() == Jco.DEL) store.remove(p.key());
            else if (!responseIsEmpty(response)) store.put(p.key(), response);
        }
    }

    @Test
    void cacheManagerThroughRedisCache() throws NoSuchMethodException {
        Repo repo = new Repo();
        MemoryRedis redis = new MemoryRedis();
        Method find = Repo.class.getMethod("find", User.class, int.class, String.class);
        Object[] args = {new User(), 2, "t"};
        // The first call runs find and stores its result under the generated key.
        Object first = redis.execute(find, args, a -> repo.find((User) a[0], (Integer) a[1], (String) a[2]));
        assertEquals(List.of("ann2t"), first);
        assertEquals(first, redis.store.get("user:name-ann:2"));
        // The second call is served from store, so runs stays at 1.
        assertEquals(first, redis.execute(find, args, a -> repo.find((User) a[0], (Integer) a[1], (String) a[2])));
        assertEquals(1, repo.runs.get());

        Object[] none = {new User(), 3, "none"};
        assertEquals(List.of(), redis.execute(find, none, a -> repo.find((User) a[0], (Integer) a[1], (String) a[2])));
        // The empty result leaves a marker whose key also includes the tenant, and the repeat call
        // is answered from it, so runs only reaches 2.
        assertTrue(redis.store.containsKey("user:name-ann:3:none"));
        assertEquals(List.of(), redis.execute(find, none, a -> repo.find((User) a[0], (Integer) a[1], (String) a[2])));
        assertEquals(2, repo.runs.get());

        Method drop = Repo.class.getMethod("drop", User.class, int.class);
        // DEL runs drop and removes the key that find stored.
        assertEquals("dropped", redis.execute(drop, new Object[]{new User(), 2}, a -> repo.drop((User) a[0], (Integer) a[1])));
        assertFalse(redis.store.containsKey("user:name-ann:2"));
        assertEquals(3, repo.runs.get());

        Method plain = Repo.class.getMethod("plain", String.class);
        assertEquals("s", redis.execute(plain, new Object[]{"s"}, a -> repo.plain((String) a[0])));
        assertEquals("s", redis.execute(plain, new Object[]{"s"}, a -> repo.plain((String) a[0])));
        // The unannotated method runs on every call, so runs goes to 4, then 5.
        assertEquals(5, repo.runs.get());

        // a failed query leaves no empty value behind
        Object[] four = {new User(), 4, "t"};
        // A failure inside the supplied function surfaces as PRException. The next call runs find
        // normally and returns the real result, so no empty marker was stored.
        assertThrows(PRException.class, () -> redis.execute(find, four, a -> {
            throw new IllegalStateException("down");
        }));
        assertEquals(List.of("ann4t"), redis.execute(find, four, a -> repo.find((User) a[0], (Integer) a[1], (String) a[2])));
    }
}
