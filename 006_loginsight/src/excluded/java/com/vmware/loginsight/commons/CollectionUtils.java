/*
 * Stateless static helpers for collections. They convert between boxed arrays, primitive arrays
 * and lists; build sets, lists and maps from varargs or arrays; compare lists and arrays in order;
 * find occurrences of a sublist; split a Range into chunks; and merge two collections in order up
 * to a limit. No helper depends on another except through a plain delegating overload, and none
 * keeps any state between calls.
 */
package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.collections.TinySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtils {
	

    static public int[] toIntArray(Collection<Integer> collection  ) {
    	return toIntArray(collection.toArray(new Integer[0]));
    }
    
    /**
     * Unboxes each element. A null element throws NullPointerException.
     */
    static public int[] toIntArray( Integer[] intObjs ) {
    	int[] intArray = new int[intObjs.length];
    	
    	for( int i=0; i< intObjs.length; i++ ) 
    		intArray[i] = intObjs[i];
    	
    	return intArray;
    }

    static public <T> List<T> toList( Iterable<T> iterable ) {
    	List<T> list = new ArrayList<T>();
    	
    	for( T t : iterable ) 
    		list.add(t);
    	
    	return list;
    }

    /**
     * Sorts a copy in natural order, so the input is left as it was. A null input gives null, not
     * an empty list.
     */
    static public <T extends Comparable<? super T>> List<T> toSortedList( Collection<T> collection ) {
    	if( collection == null )
    		return null;
    	
    	List<T> list = new ArrayList<T>(collection);
    	Collections.sort(list);
    	return list;
    }
    
    static public <T> List<T> toList( T[] array ) {
    	List<T> list = new ArrayList<T>();
    	
    	for( int i=0; i< array.length; i++ ) 
    		list.add(array[i]);
    	
    	return list;
    }

    /**
     * Returns the varargs array itself, not a copy.
     */
    static public <T> T[] array(T... ts) {
    	return ts;
    }
    
    /**
     * Duplicates collapse, and element order is not kept.
     */
    static public <T> Set<T> set(T... ts) {
    	return new HashSet<T>(Arrays.asList(ts));
    }
    
    @SafeVarargs
    static public <T> TinySet<T> tinySet(T... ts) {
        // The set is sized to the argument count before the elements are added.
        TinySet<T> set = new TinySet<>(ts.length);
        for (T t : ts) {
            set.add(t);
        }
        return set;
    }

    static public <T> List<T> list( T... ts ) {
    	// Arrays.asList gives a fixed-size list backed by the varargs array, so add and remove on
    	// the result throw.
    	return Arrays.asList(ts);
    }

    /**
     * Add nulls to shorter of two lists to equalize lengths.
     * Or does nothing if they are already equal.
     */
    public static <T> void equalizeListLengths( List<T> list1, List<T> list2 ) {
        int size1 = list1.size();
        int size2 = list2.size();
        if( size1 == size2 )
            return;
        
        // Mutates the shorter list in place, so it must support add. For example, sizes 3 and 5
        // give two nulls appended to the first list.
        int sizeDiff = Math.abs( size2 - size1 );

        List<T> shorterList = ( size1 < size2 )? list1:list2;        
        for( int i=0; i<sizeDiff; i++ ) {
            shorterList.add( null );
        }
    }

	public static <K,V> Map<K, V> zipMap(K[] keys, V[] values) {
		if(keys.length != values.length) {
			throw new IllegalArgumentException("The key and value arrays must be the same length");
		}
		// If a key repeats, the later value replaces the earlier one.
		Map<K, V> m = new HashMap<>(keys.length);
		for(int i = 0; i < keys.length; ++i) {
			m.put(keys[i], values[i]);
		}
		return m;
	}
	
	public enum ListContainingRelation {
	    IDENTICAL,
	    A_IS_SUBSEQUENCE,
	    B_IS_SUBSEQUENCE,
	    OTHER;
	    
        /**
         * An out-of-range ordinal, negative or too large, throws inside values()[id] and is turned
         * into null here.
         */
        public static ListContainingRelation fromOrdinal(int id) {
            try {
                return ListContainingRelation.values()[id];
            } catch (Exception e) {
                return null;
            }
        }

	}
	
	/**
	 * Checks for containing relationships between two lists. 
	 * 
	 * - Ordering is important! <code>A_IS_SUBSEQUENCE</code> means that list A is a subsequence of list B. 
	 * - This method accepts <b>null or empty lists</b> as arguments and will then always return <code>OTHER</code>.
	 * - The Comparator argument must accept null elements as arguments for this methods accept lists with null entries.
	 */
	public static <T> ListContainingRelation checkContainingRelation(List<T> a, List<T> b, Comparator<T> comparator) {
	    if(a == null || b == null) {
	        return ListContainingRelation.OTHER;
	    }
	    if(a.size() == 0 || b.size() == 0) {
            return ListContainingRelation.OTHER;            
	    }
	    List<T> shorter = null;
	    List<T> longer = null;
	    if(a.size() > b.size()) {
            shorter = b;
            longer = a;
        } else {
            shorter = a;
            longer = b;
        }
	    Iterator<T> i1 = shorter.iterator();
	    // The iterator over the longer list is shared by every pass of the outer loop below, so
	    // matches must appear in the same order. For a=[1,3] and b=[1,2,3] the result is
	    // A_IS_SUBSEQUENCE. For a=[3,1], finding 3 uses up b, so 1 is not found and the result is
	    // OTHER.
	    Iterator<T> i2 = longer.iterator();
	    // Equal sizes need an element-by-element match in order. Any difference gives OTHER, never
	    // a subsequence result.
	    if(a.size() == b.size()) {
	        while(i1.hasNext()) {
	            if(comparator.compare(i1.next(), i2.next()) != 0) {
	                return ListContainingRelation.OTHER;
	            }
	        }
	        return ListContainingRelation.IDENTICAL;
	    } else {
    	    while(i1.hasNext()) {
    	        boolean found = false;
    	        T item = i1.next();
                while(i2.hasNext()) {
    	            if(comparator.compare(item, i2.next()) == 0) {
    	                found = true;
    	                break;
    	            }
    	        }
    	        if(!found) {
    	            return ListContainingRelation.OTHER;
    	        }
    	    }
            if(shorter == a) {
                return ListContainingRelation.A_IS_SUBSEQUENCE;
            } else {
                return ListContainingRelation.B_IS_SUBSEQUENCE;
            }
	    }
	}
	
	/**
	 * Compare two arrays of non-nullable values.
	 * - Will return 0 if arrays are identical
	 * - Returns 0 is both args are null!
	 */
	public static <T extends Comparable<? super T>> int compareArrays(T[] array1, T[] array2) {
	    // A null array sorts before a non-null one. Inside the arrays, a null element sorts before
	    // a non-null one, and two nulls count as equal.
	    if((array1 == null) != (array2 == null)) {
	        return array1 == null ? -1 : 1;
	    }
	    if(array1 == null) {
	        return 0;
	    }
	    int i = 0, j = 0;
	    while(i < array1.length && j < array2.length) {
	        T t1 = array1[i++];
	        T t2 = array2[j++];
	        if((t1 == null) != (t2 == null)) {
	            return t1 == null ? -1 : 1;
	        }
	        if (t1 == null) {
	            continue;
	        }
	        int r = t1.compareTo(t2);
	        if(r != 0) {
	            return r;
	        }
	    }
	    // Both indexes advance together. If every shared position compares equal, the shorter
	    // array is smaller, so [a,b] against [a,b,c] gives -1.
	    return i == array1.length ? (j == array2.length ? 0 : -1) : 1;
	}
	
	/**
	 * Accepts empty sourceList and targetList as arguments
	 */
	public static List<Integer> allIndexesOfSublist(List<?> source, List<?> target) {
        List<Integer> result = new ArrayList<>();
        // counter is the offset of the current sublist view within the original list, which turns
        // each view-relative index back into an absolute one.
        int counter = 0, sourceSize  = source.size();
        if(target.size() <= 0) {
            return result;
        }
        int idx;
        while ((idx = Collections.indexOfSubList(source, target)) >= 0) {
            result.add(idx + counter);
            counter += idx + target.size();
            if(counter >= sourceSize) {
                break;
            }
            // Searching resumes just past each match, so matches do not overlap. Source
            // [x,y,x,y,x] with target [x,y] gives [0,2], and source [a,a,a] with target [a,a]
            // gives only [0].
            source = source.subList(idx + target.size(), source.size());
        }
        return result;
	}

    static public <T extends Comparable<T>, S extends Comparable<S>> Map<S, T> swapKeyValue(Map<T, S> ts) {
		if(ts == null) {
			return null;
		}
		// Entries with a null value are skipped. If two keys share a value, the one seen later in
		// key-set order wins.
		Map<S, T> st = new Hashtable<>();
		S s;
		for(T t : ts.keySet()) {
			s = ts.get(t);
			if(s != null) {
				st.put(s, t);
			}
		}
	    return st;
	}
	
    static public List<Range> splitRange(Range range, int divide) {
        if (divide <= 0) {
            throw new IllegalArgumentException("Divide must be > 0");
        }
        List<Range> r = new ArrayList<Range>(divide);
        // Each chunk holds ceil(range()/divide) values, and the last chunk is clipped to end. If
        // range() is 10, divide is 3, start is 0 and end is 9, the size is 4 and the chunks are
        // 0-3, 4-7 and 8-9.
        int size = (int) Math.ceil((double) range.range() / divide);
        int from = range.start;
        int to;
        while (from <= range.end) {
            to = from + size - 1;
            if (to > range.end) {
                to = range.end;
            }
            r.add(new Range(from, to));
            from = to + 1;
        }
        return r;
    }
    
    static public <T> List<T> collate(Collection<T> a, Collection<T> b, Comparator<T> comparator, int limit) {
    	return collate(a,b,comparator,limit,true);
    }

    /**
     * A two-way merge: on each step it takes the smallest current head of a or b, so the output is
     * sorted only if both inputs are. A limit of 0 gives an empty list.
     */
    static public <T> List<T> collate(Collection<T> a, Collection<T> b, Comparator<T> comparator, int limit, boolean keepDuplicates) {
    	if( a == null || b == null || comparator == null)
    		throw new IllegalArgumentException();
    	
    	// a negative limit means no limit
    	List<T> results = new ArrayList<T>(limit < 0 ? a.size()+b.size() : Math.min(a.size()+b.size(), limit));

    	List<Iterator<T>> its = new ArrayList<Iterator<T>>(2);
    	its.add(a.iterator());
    	its.add(b.iterator());

    	// next holds the current head of each iterator, and null marks an iterator that is used
    	// up.
    	List<T> next = new ArrayList<T>(2);

    	for( Iterator<? extends T> it : its ) {
    		if( it.hasNext() ) {
    			next.add(it.next());
    		}else {
    			next.add(null);
    		}
    	}

    	T c, last = null;
    	// pick starts at -1, so the first pass advances no iterator. Later passes refill only the
    	// slot that was taken last time.
    	for( int pick = -1; limit < 0 || results.size() < limit ; ) {

    		if( pick >= 0 ) {
    			Iterator<? extends T> it = its.get(pick);

    			if( it.hasNext() )
    				next.set(pick, it.next());
    			else 
    				next.set(pick,null);
    		}

    		pick = -1;
    		    		
    		for( int i=0; i<next.size(); i++ ) {
    			if(next.get(i) == null)
    				continue;
    			// Strict greater-than keeps the earlier slot on ties, so an equal element from a
    			// is taken before one from b.
    			if(pick < 0 || comparator.compare(next.get(pick), next.get(i)) > 0 )
    				pick = i;
    		}

    		if( pick < 0 )
    			break;

    		c = next.get(pick);

    		// Duplicate removal compares only with the element taken just before. For a=[1,3] and
    		// b=[2,3] without duplicates the result is [1,2,3]; with keepDuplicates it is
    		// [1,2,3,3].
    		if( keepDuplicates || last == null || comparator.compare(last,c) != 0 )
    			results.add(c);

    		last = c;
    	}

    	return results;
    }
}
