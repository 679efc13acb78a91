/*
 * Keeps a reusable pool of objects, each held through a reference of the type chosen by RefType;
 * get hands objects out and release takes them back. Idle objects sit in a concurrent linked list
 * after head. get unlinks the first of them with a compare-and-set, and release links a returned
 * object straight after head, so the most recently returned object is reused first. Two atomic
 * counters track objects in existence (size) and objects waiting in the list (idle). When the list
 * is empty, new objects are made until size reaches capacity; after that, callers retry every 500
 * microseconds.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import shz.PRException;
import shz.linked.ConcurrentLDNode;
import shz.msg.ServerFailure;

/**
 * @see Supplier
 * 缓存池
 */
public final class ObjectPool<E> extends LocalCache<Void, E>{
    /**
     * capacity caps size; maxIdle caps how many returned objects are kept in the list rather than
     * closed.
     */
    private final int capacity, maxIdle;
    /**
     * size counts objects created and not yet closed or dropped, both idle and lent out; idle
     * counts those linked in the list.
     */
    private final AtomicInteger size, idle;
    /**
     * Wraps each supplied object in a reference of the configured type, so the collector may
     * reclaim idle objects.
     */
    private final Supplier<Reference<E>> supplier;
    /**
     * Called when an object leaves the pool: on surplus release, when get finds a reclaimed
     * reference, or in clear.
     */
    private final Consumer<E> closeFun;
    private final ConcurrentLDNode<Reference<E>> head, tail;

    public ObjectPool(Supplier<E> supplier, Consumer<E> closeFun, int capacity, int maxIdle, RefType refType, ReferenceQueue<? super E> queue) {
        super(refType, queue);
        this.supplier = () -> getReference(supplier.get());
        this.closeFun = closeFun;
        this.capacity = capacity;
        this.maxIdle = maxIdle;
        this.size = new AtomicInteger(maxIdle);
        this.idle = new AtomicInteger(maxIdle);
        this.head = this.tail = ConcurrentLDNode.of(null);
        this.head.next(this.tail);
        this.tail.prev(this.head);
        // Prefills maxIdle objects, which is why size and idle both start at maxIdle.
        for (int i = 0; i < maxIdle; i++) head.addNext(ConcurrentLDNode.of(this.supplier.get()));
    }

    public ObjectPool(Supplier<E> supplier, int maxIdle, RefType refType, ReferenceQueue<? super E> queue){
        // Unbounded capacity; the default close action only reassigns its own parameter and leaves
        // the object untouched.
        this(supplier, e -> e = null, Integer.MAX_VALUE, maxIdle, refType, queue);
    }

    public ObjectPool(Supplier<E> supplier, int maxIdle){
        // Soft references with no reference queue.
        this(supplier, maxIdle, RefType.SOFT, null);
    }

    public ObjectPool(Supplier<E> supplier){
        // Keeps up to 64 idle objects.
        this(supplier, 64);
    }

    /**
     * Borrows, uses and returns in one call; release runs in finally, so the object goes back even
     * when func throws, and the exception still propagates.
     */
    public<T> T apply(Function<E, T> func){
        final E e = get();
        try {
            return func.apply(e);
        } finally {
            release(e);
        }
    }

    /**
     * Loops until it either creates a fresh object or wins the unlink of the first idle node; a
     * failed create or a lost race sleeps before retrying.
     */
    public E get() {
        ConcurrentLDNode<Reference<E>> node;
        for (;;) {
            if ((node = head.next()) == tail) {
                //没有空闲对象时新建, 已达容量上限时等待其他线程归还
                if ((node = create()) != null) return get0(node);
            } else if (poll(node)) break;
            sleep();
        }
        // Only reached after a successful poll, so the taken node is no longer counted as idle.
        idle.decrementAndGet();
        final E e = node.val == null ? null : node.val.get();
        // A reference that was cleared or already enqueued for collection is not handed out.
        if (e != null && !node.val.isEnqueued()) return e;
        //池中的引用已被回收时丢弃, 另取一个
        size.decrementAndGet();
        // An enqueued reference can still yield its object, which then gets its close action
        // before the retry.
        if (e != null) closeFun.accept(e);
        return get();
    }

    private E get0(ConcurrentLDNode<Reference<E>> node) {
        return node == null ? null : node.val.get();
    }

    /**
     * Checks twice, the second time under the pool lock, so two threads cannot both push size past
     * capacity; e.g. with capacity 4 and size 3, the first thread raises size to 4 and creates,
     * and the second sees 4 and gets null.
     */
    private ConcurrentLDNode<Reference<E>> create() {
        if (size.get() < capacity) synchronized (this) {
            if (size.get() < capacity) {
                size.incrementAndGet();
                return ConcurrentLDNode.of(supplier.get());
            }
        }
        return null;
    }

    /**
     * Keeps the object only while idle is below maxIdle; e.g. with maxIdle 2 and idle 2, the
     * object is closed and size drops by one instead.
     */
    public void release(E e) {
        if (idle.get() < maxIdle) {
            idle.incrementAndGet();
            head.addNext(ConcurrentLDNode.of(getReference(e)));
        } else {
            size.decrementAndGet();
            closeFun.accept(e);
        }
    }

    /**
     * Unlinks node by swinging prev.next from node to next with compare-and-set; false means
     * another thread changed prev.next first, and get sleeps and retries.
     */
    boolean poll(ConcurrentLDNode<Reference<E>> node) {
        ConcurrentLDNode<Reference<E>> prev = node.prev(), next = node.next();
        if (!prev.casNext(node, next)) return false;
        // The back link is set only after winning the compare-and-set.
        next.prev(prev);
        return true;
    }

    void sleep(){
        try {
            TimeUnit.MICROSECONDS.sleep(500L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers further up can
            // still see it.
            Thread.currentThread().interrupt();
            throw PRException.of(e);
        }
    }

    /**
     * 使用后自动release流程
     */
    public void accept(Consumer<E> consumer){
        // Adapts consumer to apply, so release happens in the same finally block.
        apply(t -> {
            consumer.accept(t);
            return null;
        });
    }

    /**
     * A pool has no keys, so every keyed operation throws the UnsupportedOperationException
     * failure.
     */
    @Override
    public E get(Void key) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public E get(Void key, long expireTimestamp) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public void put(Void key, E val) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public void put(Void key, E val, long expireTimestamp) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public boolean containsKey(Void key) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public int size() {
        // Counts lent-out objects too, not just idle ones.
        return size.get();
    }

    @Override
    public void delete(Void key) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public void clear() {
        // Closes each idle object and removes it from both counters; lent-out objects stay counted
        // in size.
        for (ConcurrentLDNode<Reference<E>> next = head.next(); next != tail; next = next.next()) {
            if (next.val != null) closeFun.accept(next.val.get());
            idle.decrementAndGet();
            size.decrementAndGet();
        }
        // Drops all idle nodes at once by joining head back to tail.
        head.next(tail);
        tail.prev(head);
    }
}
