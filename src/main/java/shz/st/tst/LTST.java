/*
 * Ternary search tree: each node holds one char, left and right lead to smaller and larger chars
 * at the same key position, and mid leads to the next position. put is synchronized; get follows
 * the volatile links without locking.
 */
package shz.st.tst;

/**
 * 以char[]为键的三向单词查找树, 写加锁, 读无锁
 */
public final class LTST<V> {
    private volatile Node<V> root;

    private static final class Node<V> {
        private final char c;
        private volatile Node<V> left, mid, right;
        private volatile V val;

        private Node(final char c) {
            this.c = c;
        }
    }

    private LTST() {
    }

    public static <V> LTST<V> of() {
        return new LTST<>();
    }

    public V get(final char[] key) {
        Node<V> x = root;
        int d = 0;
        while (x != null) {
            // An empty key throws ArrayIndexOutOfBoundsException here once root exists; put throws
            // for it every time.
            final char c = key[d];
            if (c < x.c) x = x.left;
            else if (c > x.c) x = x.right;
            else if (d < key.length - 1) {
                x = x.mid;
                d++;
            } else return x.val;
        }
        // A missing key and a key stored with null both give null; after putting "ab", get of "a"
        // returns null since only the 'b' node holds a value.
        return null;
    }

    public synchronized void put(final char[] key, final V val) {
        if (root == null) root = new Node<>(key[0]);
        Node<V> x = root;
        int d = 0;
        while (true) {
            final char c = key[d];
            if (c < x.c) x = x.left == null ? (x.left = new Node<>(c)) : x.left;
            else if (c > x.c) x = x.right == null ? (x.right = new Node<>(c)) : x.right;
            else if (d < key.length - 1) {
                d++;
                x = x.mid == null ? (x.mid = new Node<>(key[d])) : x.mid;
            } else {
                x.val = val;
                return;
            }
        }
    }
}
