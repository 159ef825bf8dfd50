package com.vmware.loginsight.commons.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Very tiny set implementation, backed by an array of objects. Suitable for storing objects in small numbers
 *
 * @param <E>
 */
public class TinySet<E> extends AbstractSet<E> implements Set<E>, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_INITIAL_CAPACITY = 10;

	/**
	 * The allocated size of inner array
	 */
	private transient int capacity;

	/**
	 * The array of distinct elements
	 */
	private transient Object[] array;

	/**
	 * The current denotation of occupied positions in *array*
	 */
	private transient int size;

	/**
	 * Version of the set, increased every time set is updated through add, remove, clear
	 */
	private transient int version;

	/**
	 * Constructs an empty set with a default capacity
	 */
	public TinySet() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	/**
	 * Constructs an empty set with a specified initial capacity
	 */
	public TinySet(int initCapacity) {
		this.capacity = initCapacity;
		this.array = new Object [initCapacity];
		this.size = 0;
		this.version = 0;
	}

	/**
	 * Creates a set, containing list of elements
	 * @param elements
	 */
	@SafeVarargs
	public TinySet(E ... elements) {
		this(elements.length);
		for(E element : elements) {
			add(element);
		}
	}

	/**
	 * Adds the specified element to set, if set doesn't already has it
	 *
	 * @param e element to be added to set
	 * @return true, if the element was added to set, otherwise false (if the same element is already added to set)
	 */
	@Override
	public boolean add(E e) {
		int pos = locateEntry(e);
		if (pos >= 0) return false;
		if (capacity <= size) {
			// Duplicate capacity
			capacity = Math.max(capacity, 1) * 2;
			Object[] newArray = new Object[capacity];
			System.arraycopy(array, 0, newArray, 0, size);
			array = newArray;
		}
		array[size] = e;
		++size;
		increaseSetVersion();
		return true;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object o) {
		int pos = locateEntry(o);
		if (pos < 0) return false;
		removeEntryAt(pos);
		return true;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#clear()
	 */
	@Override
	public void clear() {
		size = 0;
		increaseSetVersion();
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#size()
	 */
	@Override
	public int size() {
		return size;
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return (size == 0);
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		return new EntryIterator();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		TinySet<E> result = null;

		try {
			result = (TinySet<E>)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}

		result.capacity = capacity;
		result.array = new Object [capacity];
		result.size = size;

		for (int i = 0; i < size; ++i)
			result.array[i] = array[i];

		result.version = 0;
		return result;
	}

	private class EntryIterator implements Iterator<E> {
		int index = -1;
		int expectedVersion;
		boolean removed;

		EntryIterator() {
			index = -1;
			removed = true;
			expectedVersion = version;
		}

		@Override
		public boolean hasNext() {
			if (version != expectedVersion) throw new ConcurrentModificationException();
			return ((index + 1) < size);
		}

		@SuppressWarnings("unchecked")
		@Override
		public E next() {
			if (version != expectedVersion) throw new ConcurrentModificationException();
			if ((index + 1) >= size) throw new NoSuchElementException();
			removed = false;
			return (E)array[++index];
		}

		@Override
		public void remove() {
			if (version != expectedVersion) throw new ConcurrentModificationException();
			if (removed) throw new IllegalStateException();
			removeEntryAt(index);
			--index;
			removed = true;
			expectedVersion = version;
		}
	}

	private void removeEntryAt(int index) {
		if (size == 0 || index < 0 || index >= size) throw new IndexOutOfBoundsException();
		if (index != size - 1) {
			array[index] = array[size - 1];
		}
		array[size - 1] = null;
		--size;
		increaseSetVersion();
	}

	private int locateEntry(Object e) {
		for (int i = 0; i < size; ++i) {
			if (e == array[i] || (e != null && e.equals(array[i]))) {
				return i;
			}
		}
		return -1;
	}

	private void increaseSetVersion() {
		version++;
	}

	/**
	 * Save the state of the <tt>TinySet</tt> instance to a stream (that
	 * is, serialize it).
	 *
	 * @serialData The capacity of the set, its size, then all elements in order
	 */
	private void writeObject(ObjectOutputStream s)
			throws IOException {
		// Write out any hidden serialization magic
		s.defaultWriteObject();

		// Write out capacity
		s.writeInt(capacity);

		// Write out size
		s.writeInt(size);

		// Write out all elements in the proper order.
		for (int i=0; i < size; i++)
			s.writeObject(array[i]);
	}

	/**
	 * Reconstitute the <tt>TinySet</tt> instance from a stream (that is,
	 * deserialize it).
	 */
	private void readObject(ObjectInputStream s)
			throws IOException, ClassNotFoundException {
		// Read in any hidden serialization magic
		s.defaultReadObject();

		// Read in capacity
		capacity = s.readInt();
		array = new Object [capacity];

		// Read in size
		size = s.readInt();

		// Read in all elements in the proper order.
		for (int i=0; i<size; i++) {
			array[i] = s.readObject();
		}
	}


	/* (non-Javadoc)
	 * @see java.util.AbstractSet#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object e) {
		return locateEntry(e) >= 0;
	}

}
