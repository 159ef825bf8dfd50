/*
 * Keeps entries in two parallel arrays in insertion order. Each lookup scans them with equals, so
 * every operation takes time linear in the size. Removal shifts the later entries left, so the
 * remaining entries keep their order. A version counter lets the entry iterator fail fast on
 * outside changes while still allowing its own remove and an entry's setValue.
 */
package com.vmware.loginsight.commons.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Very small map implementation, backed by arrays of keys and values and searched linearly.
 * Suitable for a few entries.
 */
public class TinyMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_INITIAL_CAPACITY = 4;

    /**
     * Slots 0 to size-1 hold the entries, and the slots after them are null.
     */
    private Object[] keys;
    private Object[] values;
    private int size;
    /**
     * Only adding, removing and clearing bump this counter. Replacing a value in put leaves it
     * unchanged, so open iterators do not fail on that. Being transient, it restarts at 0 after
     * deserialization.
     */
    private transient int version;

    public TinyMap() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public TinyMap(int initCapacity) {
        // The capacity is at least 1 so that the doubling in put always grows the arrays, since 0
        // doubled stays 0.
        keys = new Object[Math.max(initCapacity, 1)];
        values = new Object[keys.length];
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        int pos = indexOf(key);
        return pos < 0 ? null : (V) values[pos];
    }

    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {
        int pos = indexOf(key);
        // For an existing key the value is replaced in its slot, and both the order and the
        // version stay unchanged.
        if (pos >= 0) {
            V old = (V) values[pos];
            values[pos] = value;
            return old;
        }
        // A full array doubles, for example from 4 to 8 slots, before the new entry goes into slot
        // size.
        if (size == keys.length) {
            Object[] newKeys = new Object[keys.length * 2];
            Object[] newValues = new Object[keys.length * 2];
            System.arraycopy(keys, 0, newKeys, 0, size);
            System.arraycopy(values, 0, newValues, 0, size);
            keys = newKeys;
            values = newValues;
        }
        keys[size] = key;
        values[size] = value;
        size++;
        version++;
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {
        int pos = indexOf(key);
        if (pos < 0) {
            return null;
        }
        V old = (V) values[pos];
        removeAt(pos);
        return old;
    }

    @Override
    public void clear() {
        for (int i = 0; i < size; i++) {
            keys[i] = null;
            values[i] = null;
        }
        size = 0;
        version++;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new EntryIterator();
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    private int indexOf(Object key) {
        for (int i = 0; i < size; i++) {
            // Objects.equals lets null be a key, and hashCode is never consulted.
            if (Objects.equals(key, keys[i])) {
                return i;
            }
        }
        return -1;
    }

    private void removeAt(int pos) {
        int last = size - 1;
        // Removing slot 1 of 4 copies last - pos = 2 entries, from slots 2 and 3 down to slots 1
        // and 2, and then clears slot 3 so the dropped references can be collected.
        System.arraycopy(keys, pos + 1, keys, pos, last - pos);
        System.arraycopy(values, pos + 1, values, pos, last - pos);
        keys[last] = null;
        values[last] = null;
        size--;
        version++;
    }

    private class EntryIterator implements Iterator<Map.Entry<K, V>> {
        /**
         * The index of the entry last returned, or -1 before the first call to next.
         */
        private int index = -1;
        private int expectedVersion = version;
        /**
         * This starts true, so a call to remove before any call to next throws
         * IllegalStateException.
         */
        private boolean removed = true;

        @Override
        public boolean hasNext() {
            if (version != expectedVersion) throw new ConcurrentModificationException();
            return index + 1 < size;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Map.Entry<K, V> next() {
            if (version != expectedVersion) throw new ConcurrentModificationException();
            if (index + 1 >= size) throw new NoSuchElementException();
            final int pos = ++index;
            removed = false;
            // setValue updates both the map slot and the entry's own copy without bumping the
            // version.
            return new SimpleEntry<K, V>((K) keys[pos], (V) values[pos]) {
                private static final long serialVersionUID = 1L;

                @Override
                public V setValue(V value) {
                    values[pos] = value;
                    return super.setValue(value);
                }
            };
        }

        @Override
        public void remove() {
            if (version != expectedVersion) throw new ConcurrentModificationException();
            if (removed) throw new IllegalStateException();
            removeAt(index);
            // After removeAt the following entry sits at index, so stepping back makes next return
            // it instead of skipping it.
            index--;
            removed = true;
            // The iterator takes on the version its own removal produced, so only changes made
            // from outside it raise ConcurrentModificationException.
            expectedVersion = version;
        }
    }
}
