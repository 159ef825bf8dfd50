package com.vmware.loginsight.commons.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Takes elements from the given iterators in turn (first, second, first, ...). An exhausted
 * iterator is skipped, so the rest of the others follow.
 */
public class AlternatingIterator<T> implements Iterator<T> {
    private final Iterator<? extends T>[] iterators;
    private int next;

    @SafeVarargs
    public AlternatingIterator(Iterator<? extends T>... iterators) {
        this.iterators = iterators;
    }

    @Override
    public boolean hasNext() {
        for (Iterator<? extends T> it : iterators) {
            if (it.hasNext()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public T next() {
        for (int i = 0; i < iterators.length; i++) {
            Iterator<? extends T> it = iterators[next];
            next = (next + 1) % iterators.length;
            if (it.hasNext()) {
                return it.next();
            }
        }
        throw new NoSuchElementException();
    }
}
