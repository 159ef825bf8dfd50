/*
 * Holds elements in memory in FIFO order, bounded by the sum of their gauge sizes rather than by
 * their count. One lock guards the list, the remaining capacity and the sealed flag. Producers
 * call add, which fails fast when full, or put, which waits on notFull; consumers call take, which
 * waits on notEmpty, or poll. Each removal returns the element's size to the budget. After seal,
 * add and put throw, and consumeVia can copy the contents into another block in batches across
 * several calls.
 */
package com.vmware.loginsight.ingestion.queue;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.thrift.TBase;

public class SizeBasedRamQueue<E extends TBase<?, ?>> extends CappedBlock<E> {
    /**
     * Stores the gauge size with the element so removal returns exactly the amount that adding
     * reserved, without measuring again.
     */
    private static class Node<E> {
        final int size;
        final E e;

        Node(E e, int size) {
            this.e = e;
            this.size = size;
        }

        @Override
        public int hashCode() {
            return this.e.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return this.e.equals(other);
        }
    }

    private final Lock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Condition notFull = lock.newCondition();
    private final LinkedList<Node<E>> queue;
    /**
     * Capacity minus the sizes of the elements currently listed. For example, capacity 100 holding
     * sizes 30 and 50 leaves 20.
     */
    private int remainCapacity;
    private boolean sealed = false;

    public SizeBasedRamQueue(int capacity, SizeGauge<E> sizeGauge) {
        super(capacity, sizeGauge);
        remainCapacity = capacity;
        queue = new LinkedList<Node<E>>();
    }

    @Override
    public int remainingCapacity() {
        lock.lock();
        try {
            return remainCapacity;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean add(E e) {
        final int size = sizeGauge.sizeOf(e);
        // Checked before locking: an element larger than the whole capacity could never fit, even
        // in an empty queue, so put would otherwise wait forever.
        if (size > capacity) {
            throw new IllegalArgumentException("Element too big (" + size + " > " + capacity + ")");
        }
        lock.lock();
        try {
            if (sealed) {
                throw new IllegalStateException("No more elements can be added because the block is sealed");
            }
            // Does not wait. With 20 left, an element of size 30 is refused and false is returned,
            // leaving the queue unchanged.
            if (remainCapacity < size) {
                return false;
            } else {
                remainCapacity -= size;
                queue.add(new Node<E>(e, size));
                notEmpty.signal();
                return true;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Cursor and running total for consumeVia, kept between calls so each batch continues where
     * the previous one stopped.
     */
    private Iterator<Node<E>> consumeIter = null;
    private int consumeCount = 0;

    @Override
    public boolean consumeVia(CappedBlock<E> consumer, int batchSize) throws IOException {
        lock.lock();
        try {
            if (!sealed) {
                throw new IllegalStateException("The block cannot be consumed because it is not sealed yet");
            }
            // Elements are copied, not removed, while consuming; the list is cleared only once the
            // running count reaches its size.
            if (consumeIter == null) {
                consumeIter = queue.iterator();
            }
            int batchCount = 0;
            while (consumeIter.hasNext() && batchCount < batchSize) {
                consumer.add(consumeIter.next().e);
                batchCount++;
                consumeCount++;
            }
            // With 5 elements and batchSize 2, the calls copy 2, 2 and 1 elements and return true,
            // true, then false after the clear.
            if (consumeCount < queue.size()) {
                return true;
            } else {
                queue.clear();
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts the specified element into this queue,
     * waiting if necessary for space to become available.
     *
     * @param e the element to add
     * @throws InterruptedException if interrupted while waiting
     */

    public void put(E e) throws InterruptedException {
        final int size = sizeGauge.sizeOf(e);
        if (size > capacity) {
            throw new IllegalArgumentException("Element too big (" + size + " > " + capacity + ")");
        }
        lock.lockInterruptibly();
        try {
            // Waits until take or poll frees enough capacity. The sealed flag is rechecked after
            // each wake, so a sealed queue throws rather than growing.
            while (!sealed && remainCapacity < size) {
                notFull.await();
            }
            if (sealed) {
                throw new IllegalStateException("No more elements can be added because the block is sealed");
            }
            remainCapacity -= size;
            queue.add(new Node<E>(e, size));
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public E take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (queue.isEmpty()) {
                notEmpty.await();
            }
            Node<E> e = queue.poll();
            remainCapacity += e.size;
            // Uses signalAll because each waiting put needs its own amount; waking just one could
            // pick a producer whose element still does not fit while another's would.
            notFull.signalAll();
            return e.e;
        } finally {
            lock.unlock();
        }
    }

    public E poll() {
        lock.lock();
        try {
            if (queue.isEmpty()) {
                return null;
            } else {
                Node<E> e = queue.poll();
                remainCapacity += e.size;
                notFull.signalAll();
                return e.e;
            }
        } finally {
            lock.unlock();
        }
    }

    public E peek() {
        lock.lock();
        try {
            Node<E> e = queue.peek();
            if (e == null) {
                return null;
            } else {
                return e.e;
            }
        } finally {
            lock.unlock();
        }
    }

    public int elements() {
        lock.lock();
        try {
            return queue.size();
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        lock.lock();
        try {
            return queue.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void seal() {
        lock.lock();
        sealed = true;
        lock.unlock();
    }

    @Override
    public boolean isSealed() {
        lock.lock();
        try {
            return sealed;
        } finally {
            lock.unlock();
        }
    }
}
