/*
 * Unbounded map cache of values held through references from LocalCache.getReference, with no
 * eviction order; capacity only sizes the initial ConcurrentHashMap. A reference that is missing
 * or enqueued counts as gone and is removed when get or size finds it. The expiring get and put
 * throw PRException with ServerFailure.UnsupportedOperationException.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shz.PRException;
import shz.msg.ServerFailure;

//本地map缓存
public final class MapCache<K, V> extends LocalCache<K, V> {

    private final ConcurrentHashMap<K, Reference<V>> cache;

    public MapCache(final int capacity, final RefType refType, final ReferenceQueue<? super V> queue) {
        super(refType, queue);
        cache = new ConcurrentHashMap<>(capacity);
    }

    public MapCache(final int capacity, final RefType refType) {
        this(capacity, refType, null);
    }

    public MapCache(final int capacity) {
        this(capacity, RefType.SOFT);
    }

    @Override
    public V get(final K key) {
        final Reference<V> ref = cache.get(key);
        // A cleared reference that is not enqueued stays in the map, and ref.get() then returns
        // null.
        if (ref == null || ref.isEnqueued()) {
            cache.remove(key);
            return null;
        }
        return ref.get();
    }

    @Override
    public V get(final K key, final long expireTimestamp) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public void put(final K key, final V val) {
        // Replaces any earlier reference for the key without clearing it.
        cache.put(key, getReference(val));
    }

    @Override
    public void put(final K key, final V val, final long expireTimestamp) {
        throw PRException.of(ServerFailure.UnsupportedOperationException);
    }

    @Override
    public boolean containsKey(final K key) {
        // Also true for dead entries that get or size has not purged yet.
        return cache.containsKey(key);
    }

    @Override
    public int size() {
        int size = 0;
        for (final Map.Entry<K, Reference<V>> kv : cache.entrySet()) {
            final Reference<V> ref = kv.getValue();
            // Purges dead entries while counting, so calling size can shrink the map.
            if (ref == null || ref.isEnqueued()) cache.remove(kv.getKey());
            else size++;
        }
        return size;
    }

    @Override
    public void delete(final K key) {
        final Reference<V> ref = cache.get(key);
        // Clears the reference before removing it, so other holders of that reference see null.
        if (ref != null) ref.clear();
        cache.remove(key);
    }

    @Override
    public void clear() {
        cache.forEach((k, ref) -> {
            if (ref != null) ref.clear();
        });
        cache.clear();
    }

}
