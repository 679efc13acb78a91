/*
 * Nodes of a circular doubly linked list in which next links are authoritative and prev links
 * follow them. Every structural change, in any list, takes the one static LOCK, while reads of the
 * volatile next and prev fields take no lock. A list starts from a node given next(itself) and
 * then prev(itself); addPrev and addNext splice nodes in, poll takes them out, and casNext swaps a
 * successor only while the expected neighbours still hold, so prev(node) can refuse a back link
 * that no longer matches.
 */
package shz.linked;

/**
 * 并发双向链表节点, 结构变动共用一把锁, 读取无锁
 */
public final class ConcurrentLDNode<T> {
    private static final Object LOCK = new Object();
    public final T val;
    private volatile ConcurrentLDNode<T> next, prev;
    //与自身相连过的节点为链表的头尾, 不被移出
    private volatile boolean ring;

    private ConcurrentLDNode(final T val) {
        this.val = val;
    }

    public static <T> ConcurrentLDNode<T> of(final T val) {
        return new ConcurrentLDNode<>(val);
    }

    public ConcurrentLDNode<T> next() {
        return next;
    }

    public void next(final ConcurrentLDNode<T> node) {
        synchronized (LOCK) {
            next = node;
            if (node == this) ring = true;
        }
    }

    public ConcurrentLDNode<T> prev() {
        return prev;
    }

    //仅当node仍指向当前节点时生效, 过期的链接被忽略
    public void prev(final ConcurrentLDNode<T> node) {
        synchronized (LOCK) {
            if (node.next == this) prev = node;
        }
    }

    //将node(若已在链中则先移出)链接到当前节点之前
    public void addPrev(final ConcurrentLDNode<T> node) {
        synchronized (LOCK) {
            node.unlink();
            node.prev = prev;
            node.next = this;
            prev.next = node;
            prev = node;
        }
    }

    //将node(若已在链中则先移出)链接到当前节点之后
    public void addNext(final ConcurrentLDNode<T> node) {
        synchronized (LOCK) {
            node.unlink();
            node.next = next;
            node.prev = this;
            next.prev = node;
            next = node;
        }
    }

    //移出链表, 未链接的节点不受影响
    public void poll() {
        synchronized (LOCK) {
            unlink();
        }
    }

    private void unlink() {
        //未链接、已被越过的节点和链表的头尾保持不变
        if (next == null || ring) return;
        prev.next = next;
        next.prev = prev;
        prev = next = null;
    }

    public boolean casNext(final ConcurrentLDNode<T> expect, final ConcurrentLDNode<T> update) {
        synchronized (LOCK) {
            //expect须仍与当前节点和update相邻
            if (next != expect || expect != this && expect.next != update) return false;
            next = update;
            update.prev = this;
            //被越过的节点不再指向后继, 经由它的过期操作随之失败
            if (expect != this && expect != update) expect.next = null;
            return true;
        }
    }
}
