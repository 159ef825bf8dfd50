/*
 * Keeps the most recent elements, up to a fixed count, in a Commons Collections
 * CircularFifoBuffer, which drops the oldest element when an add arrives while the buffer is full.
 * Positions run from oldest to newest: index 0 is the oldest and size()-1 the newest.
 */
package com.vmware.loginsight.commons.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.collections.buffer.CircularFifoBuffer;

public class CircularBoundedList<E> {

    private final CircularFifoBuffer circularBuffer; 
    
    public CircularBoundedList(final int size) {
        circularBuffer = new CircularFifoBuffer(size);
    }

    public void add(final E e) {
        circularBuffer.add(e);
    }

    /**
     * Removes and returns the oldest element.
     */
    public E remove() {
        return (E) circularBuffer.remove();
    }

    public int size() {
        return circularBuffer.size();
    }

    public boolean isEmpty() {
        return circularBuffer.isEmpty();
    }

    public void clear() {
        circularBuffer.clear();
    }

    /**
     * Walks from the oldest element, so each lookup is linear, and an index outside 0..size()-1
     * returns null rather than throwing. Example: with capacity 3, after adding a, b, c and d the
     * buffer holds b, c, d, so get(0) returns b.
     */
    public E get(final int index) {
        final Iterator<E> iter = circularBuffer.iterator();
        int i = 0;
        while(iter.hasNext()) {
            final E item = iter.next();
            if(i==index) {
                return item;
            }
            i++;
        }
        return null;
    } 
    
    public E getLast() {
        if(isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(size()-1);
    } 
    
    public E getFirst() {
        if(isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(0);
    } 

    /**
     * Copies the elements from oldest to newest; changes to the returned list do not affect the
     * buffer.
     */
    public ArrayList<E> toArrayList() {
        final ArrayList<E> r = new ArrayList<E>();
        for(Object o : circularBuffer) {
            final E e= (E) o;
            r.add(e);
        }
        return r;
    }
}
