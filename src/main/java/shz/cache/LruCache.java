/*
 * Bounded cache that evicts the least recently used key, holding values through references from
 * LocalCache.getReference. cache maps keys to a Node with its list node, write time and reference.
 * One circular list behind a single sentinel orders the keys from least to most recently used. get
 * and put unlink the key and append it again before the sentinel, and put evicts from the front
 * when the map is full.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shz.linked.ConcurrentLDNode;

//lru缓存
public final class LruCache<K, V> extends LocalCache<K, V> {

    private final int capacity;
    private final ConcurrentHashMap<K, Node<K, V>> cache;
    private final ConcurrentLDNode<K> head;
    private final ConcurrentLDNode<K> tail;

    private static final class Node<K, V> {
        private final ConcurrentLDNode<K> node;
        private long timestamp;
        private Reference<V> ref;

        Node(final K key, final Reference<V> ref) {
            this.node = ConcurrentLDNode.of(key);
            this.timestamp = System.currentTimeMillis();
            this.ref = ref;
        }
    }

    public LruCache(final int capacity, final RefType refType, final ReferenceQueue<? super V> queue) {
        super(refType, queue);
        this.capacity = capacity;
        cache = new ConcurrentHashMap<>(capacity);
        // head and tail are the same sentinel: head.next() is the oldest key, and tail.addPrev
        // appends the newest.
        head = tail = ConcurrentLDNode.of((K) null);
        head.next(tail);
        tail.prev(head);
    }

    public LruCache(final int capacity, final RefType refType) {
        this(capacity, refType, null);
    }

    public LruCache(final int capacity) {
        this(capacity, RefType.SOFT);
    }

    @Override
    public V get(final K key) {
        final Node<K, V> node = cache.get(key);
        if (node == null) return null;
        // Unlinked first; appended again only if the value is still live.
        poll(node.node);
        if (node.ref == null || node.ref.isEnqueued()) {
            cache.remove(key);
            return null;
        }
        offer(node.node);
        return node.ref.get();
    }

    private K poll(final ConcurrentLDNode<K> node) {
        node.poll();
        return node.val;
    }

    private void offer(final ConcurrentLDNode<K> node) {
        tail.addPrev(node);
    }

    @Override
    public V get(final K key, final long expireTimestamp) {
        final Node<K, V> node = cache.get(key);
        if (node == null) return null;
        poll(node.node);
        // Max age in ms since the last put: put at 1000, read at 7000 with 5000 gives 6000 > 5000,
        // a miss.
        if (node.ref == null || node.ref.isEnqueued() || System.currentTimeMillis() - node.timestamp > expireTimestamp) {
            cache.remove(key);
            return null;
        }
        offer(node.node);
        return node.ref.get();
    }

    @Override
    public void put(final K key, final V val) {
        Node<K, V> node = cache.get(key);
        if (node == null) {
            K k;
            while (cache.size() >= capacity && (k = poll(head.next())) != null) cache.remove(k);
            node = cache.computeIfAbsent(key, t -> new Node<>(key, getReference(val)));
        }
        // Also applied to a just-created node that is not linked yet.
        poll(node.node);
        //旧值已被回收时以新节点重新放入
        if (node.ref == null || node.ref.isEnqueued()) {
            cache.remove(key);
            put(key, val);
        } else {
            // Rewrites the reference and write time, restarting the age checked by get with
            // expiry.
            node.ref = getReference(val);
            node.timestamp = System.currentTimeMillis();
            offer(node.node);
        }
    }

    @Override
    public void put(final K key, final V val, final long expireTimestamp) {
        // The expiry argument is ignored.
        put(key, val);
    }

    @Override
    public boolean containsKey(final K key) {
        return cache.containsKey(key);
    }

    @Override
    public int size() {
        int size = 0;
        // Purges dead entries while counting, so calling size can shrink the map.
        for (final Map.Entry<K, Node<K, V>> kv : cache.entrySet()) {
            final Node<K, V> node = kv.getValue();
            if (node.ref == null || node.ref.isEnqueued()) {
                poll(node.node);
                cache.remove(kv.getKey());
            } else size++;
        }
        return size;
    }

    @Override
    public void delete(final K key) {
        final Node<K, V> node = cache.get(key);
        if (node == null) return;
        poll(node.node);
        if (node.ref != null) node.ref.clear();
        cache.remove(key);
    }

    @Override
    public void clear() {
        cache.forEach((key, node) -> {
            if (node == null) return;
            poll(node.node);
            if (node.ref != null) node.ref.clear();
        });
        cache.clear();
        // Points the sentinel back at itself, emptying the list.
        head.next(tail);
        tail.prev(head);
    }

}
