/*
 * Bounds a FIFO queue by the summed sizes of its elements rather than their count. A semaphore
 * starts with one permit per capacity unit; each insertion first acquires as many permits as the
 * subclass's sizeOf reports, and each removal by take or poll releases the size stored in the
 * element's wrapper node. Because permits are reserved before the element is enqueued,
 * availableCapacity can drop before consumers can see the element. size counts elements, not
 * capacity units.
 */
package com.vmware.loginsight.commons.collections;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A blocking queue backed by a {@link LinkedBlockingQueue} which enforces total capacity (rather
 * than number of elements), assuming the size of each element can be computed.
 */
public abstract class CapacityBoundedBlockingQueue<E> {

    /**
     * Records the size computed at insertion, so removal releases exactly that many permits even
     * if sizeOf would now return a different value.
     */
    private static class Node<E> {

        final int    size;
        final E e;

        Node(final E e, final int size) {
            this.e = e;
            this.size = size;
        }

        @Override
        public int hashCode() {
            return e.hashCode();
        }

        @Override
        public boolean equals(final Object other) {
            return e.equals(other);
        }

    }

    private final int                    totalCapacity;
    private final Semaphore              semaphore;
    private final LinkedBlockingQueue<Node<E>> queue;

    public CapacityBoundedBlockingQueue(final int capacity) {
        this.totalCapacity = capacity;
        this.semaphore = new Semaphore(capacity);
        this.queue = new LinkedBlockingQueue<Node<E>>();
    }

    public boolean contains(final E e) {
        // the queue holds wrapper nodes, so compare against each wrapped element
        for (Node<E> node : queue)
            if (node.e != null && node.e.equals(e))
                return true;
        return false;
    }

    /**
     * Example: with capacity 100 and one queued element of size 60, putting an element of size 50
     * blocks until at least 10 more units are released. An element larger than the total capacity
     * could never gain its permits, so it is rejected up front instead of blocking forever.
     */
    public void put(final E e) throws InterruptedException {
        final int size = sizeOf(e);
        if (size > totalCapacity)
            throw new IllegalArgumentException(
                    "Element too big (" + size + " > " + totalCapacity + ")");
        semaphore.acquire(size);
        queue.put(new Node<E>(e, size));
    }

    public E take() throws InterruptedException {
        final Node<E> e = queue.take();
        if (e != null) {
            semaphore.release(e.size);
            return e.e;
        } else
            return null;
    }

    /**
     * Never blocks; an element larger than the total capacity simply returns false.
     */
    public boolean offer(final E e) {
        final int size = sizeOf(e);
        if (semaphore.tryAcquire(size)) {
            queue.offer(new Node(e, size));
            return true;
        } else
            return false;
    }

    /**
     * Here an oversized element waits out the full timeout before returning false.
     */
    public boolean offer(final E e, final long timeout, final TimeUnit unit)
            throws InterruptedException {
        final int size = sizeOf(e);
        if (semaphore.tryAcquire(size, timeout, unit)) {
            queue.put(new Node<E>(e, size));
            return true;
        } else
            return false;
    }

    /**
     * Releases no permits, because the element stays queued.
     */
    public E peek() {
        final Node<E> e = queue.peek();
        return e != null ? e.e : null;
    }

    public E poll() {
        final Node<E> e = queue.poll();
        if (e != null) {
            semaphore.release(e.size);
            return e.e;
        } else
            return null;
    }

    public int size() {
        return queue.size();
    }

    public int totalCapacity() {
        return totalCapacity;
    }

    public int availableCapacity() {
        return semaphore.availablePermits();
    }

    /**
     * Returns the element's size in capacity units; a negative value makes the semaphore calls
     * throw IllegalArgumentException.
     */
    protected abstract int sizeOf(E element);

}
