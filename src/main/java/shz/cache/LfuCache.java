/*
 * Bounded cache that evicts the least-used key, holding values through references made by
 * LocalCache.getReference. cache maps each key to a Node with its use count, write time and
 * reference. times maps each count to a bucket list of the keys with that count, lowest count
 * first. Each get or put unlinks the key from its old bucket and appends it to the tail of the
 * next count's bucket, so within one count the earliest-touched key is evicted first. Entries
 * whose reference is null or enqueued are dropped when found.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import shz.linked.ConcurrentLDNode;

//lfu缓存
public final class LfuCache<K, V> extends LocalCache<K, V> {

    private final int capacity;
    private final ConcurrentHashMap<K, Node<K, V>> cache;
    private final ConcurrentSkipListMap<Integer, HT<K>> times;

    /**
     * times counts both gets and puts; timestamp is set on put only, so the expiry in get measures
     * age since the last write.
     */
    private static final class Node<K, V> {
        private final ConcurrentLDNode<K> node;
        private long timestamp;
        private final AtomicInteger times;
        private Reference<V> ref;

        private Node(final K key, final Reference<V> ref) {
            this.node = ConcurrentLDNode.of(key);
            this.timestamp = System.currentTimeMillis();
            this.times = new AtomicInteger();
            this.ref = ref;
        }
    }

    /**
     * Bucket for one use count; a single sentinel node serves as both head and tail, so the list
     * is circular and empty when the sentinel's next is itself.
     */
    private static class HT<K> {
        private final ConcurrentLDNode<K> head;
        private final ConcurrentLDNode<K> tail;

        private HT() {
            head = tail = ConcurrentLDNode.of((K) null);
            head.next(tail);
            tail.prev(head);
        }
    }

    public LfuCache(final int capacity, final RefType refType, final ReferenceQueue<? super V> queue) {
        super(refType, queue);
        this.capacity = capacity;
        cache = new ConcurrentHashMap<>(capacity);
        // Natural int order, so firstEntry is the lowest use count.
        times = new ConcurrentSkipListMap<>(Comparator.comparingInt(t -> t));
    }

    public LfuCache(final int capacity, final RefType refType) {
        this(capacity, refType, null);
    }

    public LfuCache(final int capacity) {
        this(capacity, RefType.SOFT);
    }

    @Override
    public V get(final K key) {
        final Node<K, V> node = cache.get(key);
        if (node == null) return null;
        // The old count finds the bucket the node sits in; the node then moves to the bucket for
        // count+1.
        final int useTimes = node.times.getAndIncrement();
        poll(useTimes, node.node);
        // A dead entry stays unlinked and leaves the map, with its count already raised.
        if (node.ref == null || node.ref.isEnqueued()) {
            cache.remove(key);
            return null;
        }
        offer(node.times.get(), node.node);
        return node.ref.get();
    }

    private K poll(final int useTimes, final ConcurrentLDNode<K> node) {
        node.poll();
        final HT<K> ht = times.get(useTimes);
        // Drops the bucket once its last node has left.
        if (ht != null && ht.head.next() == ht.tail)
            times.remove(useTimes);
        return node.val;
    }

    private void offer(final int useTimes, final ConcurrentLDNode<K> node) {
        times.computeIfAbsent(useTimes, k -> new HT<>()).tail.addPrev(node);
    }

    @Override
    public V get(final K key, final long expireTimestamp) {
        final Node<K, V> node = cache.get(key);
        if (node == null) return null;
        final int useTimes = node.times.getAndIncrement();
        poll(useTimes, node.node);
        // expireTimestamp acts as a maximum age in ms since the last put: put at 1000, read at
        // 7000 with 5000 gives 6000 > 5000, a miss.
        if (node.ref == null || node.ref.isEnqueued() || System.currentTimeMillis() - node.timestamp > expireTimestamp) {
            cache.remove(key);
            return null;
        }
        offer(node.times.get(), node.node);
        return node.ref.get();
    }

    @Override
    public void put(final K key, final V val) {
        Node<K, V> node = cache.get(key);
        if (node == null) {
            K k;
            while (cache.size() >= capacity && (k = poll()) != null) cache.remove(k);
            // A fresh node starts at count 0 and is moved to the count-1 bucket below.
            node = cache.computeIfAbsent(key, t -> new Node<>(key, getReference(val)));
        }
        final int useTimes = node.times.getAndIncrement();
        poll(useTimes, node.node);
        //旧值已被回收时以新节点重新放入
        if (node.ref == null || node.ref.isEnqueued()) {
            cache.remove(key);
            put(key, val);
        } else {
            // Builds a new reference even for a just-created node, and restarts the age checked by
            // get with expiry.
            node.ref = getReference(val);
            node.timestamp = System.currentTimeMillis();
            offer(node.times.get(), node.node);
        }
    }

    @Override
    public void put(final K key, final V val, final long expireTimestamp) {
        // The expiry argument is ignored; age is only checked when get is called with an expiry.
        put(key, val);
    }

    @Override
    public boolean containsKey(final K key) {
        // Also true for dead entries that get or size has not purged yet.
        return cache.containsKey(key);
    }

    private K poll() {
        //键和桶一并取得, 其他线程移除桶时不致取到null
        final Map.Entry<Integer, HT<K>> first = times.firstEntry();
        // A null result, when no bucket exists, ends the eviction loop in put.
        return first == null ? null : poll(first.getKey(), first.getValue().head.next());
    }

    @Override
    public int size() {
        int size = 0;
        // Purges dead entries while counting, so calling size can shrink the map.
        for (final Map.Entry<K, Node<K, V>> kv : cache.entrySet()) {
            final Node<K, V> node = kv.getValue();
            if (node.ref == null || node.ref.isEnqueued()) {
                poll(node.times.get(), node.node);
                cache.remove(kv.getKey());
            } else size++;
        }
        return size;
    }

    @Override
    public void delete(final K key) {
        final Node<K, V> node = cache.get(key);
        if (node == null) return;
        poll(node.times.get(), node.node);
        // Clears the reference so the value is no longer reachable through it.
        if (node.ref != null) node.ref.clear();
        cache.remove(key);
    }

    @Override
    public void clear() {
        cache.forEach((key, node) -> {
            if (node == null) return;
            poll(node.times.get(), node.node);
            if (node.ref != null) node.ref.clear();
        });
        cache.clear();
        // Buckets are dropped all at once after every node has been unlinked.
        times.clear();
    }

}
