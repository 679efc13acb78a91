/*
 * Lazily builds one object from a supplier and keeps it behind a reference of the configured type.
 * Whenever that reference has been cleared or enqueued, it rebuilds the object; keyed cache
 * operations are refused.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Objects;
import java.util.function.Supplier;

import shz.PRException;
import shz.msg.ServerFailure;

/**
 * @see LocalCache
 * @see ObjectPool
 * 单例缓存
 */
public final class SingleCache<E> extends LocalCache<Void, E> {
    /**
     * Produces a fresh reference wrapping a newly supplied object.
     */
    private final Supplier<Reference<E>> supplier;
    /**
     * null until the first get.
     */
    private Reference<E> ref;

    public SingleCache(RefType refType, Supplier<E> supplier, ReferenceQueue<? super E> queue) {
        super(refType, queue);
        this.supplier = () -> getReference(supplier.get());
    }

    public SingleCache(RefType refType, Supplier<E> supplier) {
        this(refType, supplier, null);
    }

    public SingleCache(Supplier<E> supplier) {
        this(RefType.SOFT, supplier, null);
    }

    public E get(){
        // Rebuilds in three cases: never built, enqueued by the collector, or referent cleared;
        // e.g. after clear() the next get calls the supplier again.
        if(ref == null || ref.isEnqueued() || ref.get() == null) ref = supplier.get();
        return ref.get();
    }

    public E getNonNull(){
        // Throws NullPointerException when the supplier yields null.
        return Objects.requireNonNull(get());
    }

    /**
     * Keyed access throws the UnsupportedOperationException failure.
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
        // Always reports one, whether or not the object has been built.
        return 1;
    }

    @Override
    public void delete(Void key) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public void clear() {
        // Clearing keeps the reference object, so get sees a null referent and rebuilds.
        if(ref == null) return;
        ref.clear();
    }
}
