/*
 * Ring buffer of ints: head indexes the oldest element and the next free slot is (head + size) %
 * capacity, so capacity 3 with head 2 and size 1 writes the next offer to slot 0.
 */
package shz.queue;

import java.util.NoSuchElementException;

/**
 * 固定容量的int环形队列(先进先出)
 */
public final class IArrayQueue {
    private final int[] data;
    private int head, size;

    private IArrayQueue(final int capacity) {
        data = new int[capacity];
    }

    public static IArrayQueue of(final int capacity) {
        return new IArrayQueue(capacity);
    }

    public void offer(final int e) {
        if (size == data.length) throw new IllegalStateException("full");
        data[(head + size++) % data.length] = e;
    }

    public int poll() {
        // head() throws NoSuchElementException on an empty queue before head or size change.
        final int e = head();
        head = (head + 1) % data.length;
        size--;
        return e;
    }

    //队首元素, 不移除
    public int head() {
        if (size == 0) throw new NoSuchElementException();
        return data[head];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
