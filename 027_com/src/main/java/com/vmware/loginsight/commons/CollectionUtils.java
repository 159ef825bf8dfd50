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

    public static int[] toIntArray(Collection<Integer> collection) {
        return toIntArray(collection.toArray(new Integer[0]));
    }

    public static int[] toIntArray(Integer[] intObjs) {
        int[] intArray = new int[intObjs.length];
        for (int i = 0; i < intObjs.length; i++) {
            // A null element throws NullPointerException when it is unboxed.
            intArray[i] = intObjs[i];
        }
        return intArray;
    }

    public static <T> List<T> toList(Iterable<T> iterable) {
        List<T> list = new ArrayList<T>();
        for (T t : iterable) {
            list.add(t);
        }
        return list;
    }
    
    public static <T extends Comparable<? super T>> List<T> toSortedList(Collection<T> collection) {
        // A null collection gives null, not an empty list.
        if (collection == null) return null;
    	List<T> list = new ArrayList<>(collection); 
    	Collections.sort(list);
        return list;
    }

    public static <T> List<T> toList(T... array) {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.length; i++) {
            list.add(array[i]);
        }
        return list;
    }

    public static <T> T[] array(T... ts) {
        return ts;
    }

    public static <T> Set<T> set(T... ts) {
        return new HashSet<T>(Arrays.asList(ts));
    }
    
    public static <T> TinySet<T> tinySet(T... ts) {
        TinySet<T> set = new TinySet<T>(ts.length);
        for (T t : ts) {
            set.add(t);
        }
        return set;
    }

    /**
     * The list is backed by the varargs array and has a fixed size, so add and remove fail.
     */
    public static <T> List<T> list(T... ts) {
        return Arrays.asList(ts);
    }

    /**
     * Makes two lists the same length, appending null values to the shorter list
     */
    public static <T> void equalizeListLengths(List<T> list1, List<T> list2) {
        int size1 = list1.size();
        int size2 = list2.size();
        if (size1 == size2)
            return;
        int sizeDiff = Math.abs(size2 - size1);
        List<T> shorterList = size1 < size2 ? list1 : list2;
        for (int i = 0; i < sizeDiff; i++) {
            shorterList.add(null);
        }
    }

    /**
     * Simple method to zip two like-sized arrays into a map.
     */
    public static <K, V> Map<K, V> zipMap(K[] keys, V[] values) {
        if (keys.length != values.length) {
            throw new IllegalArgumentException("The key and value arrays must be the same length");
        }

        Map<K, V> m = new HashMap<K, V>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            // With duplicate keys, the later value overwrites the earlier one.
            m.put(keys[i], values[i]);
        }
        return m;
    }

    /**
     * Returns a relation indicating whether one list of objects is either
     * identical to or a subsequence of another.
     * 
     * @return <table>
     *         <tr>
     *         <th>Constant</th>
     *         <th>Meaning</th>
     *         </tr>
     *         <tr>
     *         <td>{@code IDENTICAL}</td>
     *         <td>Lists are identical</td>
     *         </tr>
     *         <tr>
     *         <td>{@code B_IS_SUBSEQUENCE}</td>
     *         <td>b is a subsequence of a<br>
     *         <code>
     *         a=1,2,3,4 b=1,2,3
     *         </code></td>
     *         </tr>
     *         <tr>
     *         <td>{@code A_IS_SUBSEQUENCE}</td>
     *         <td>a is a subsequence of b<br>
     *         <code>
     *         a=2,3 b=1,2,3,4
     *         </code></td>
     *         </tr>
     *         <tr>
     *         <td>{@code OTHER}</td>
     *         <td>any other case, including null or empty lists<br>
     *         <code>
     *         a=2,3 b=1,2<br>
     *         a=1,3 b=1,2
     *         </code></td>
     *         </tr>
     *         </table>
     */
    public static <T> ListContainingRelation checkContainingRelation(List<T> a,
            List<T> b, Comparator<T> comparator) {
        if ((a == null) || (b == null) || a.size() == 0 || b.size() == 0) {
            return ListContainingRelation.OTHER;
        }
        List<T> shorter = null;
        List<T> longer = null;
        if (a.size() > b.size()) {
            shorter = b;
            longer = a;
        } else {
            shorter = a;
            longer = b;
        }
        Iterator<T> i1 = shorter.iterator();
        Iterator<T> i2 = longer.iterator();
        if (a.size() == b.size()) {
            while (i1.hasNext()) {
                if (comparator.compare(i1.next(), i2.next()) != 0)
                    return ListContainingRelation.OTHER;
            }
            return ListContainingRelation.IDENTICAL;
        }
        // The iterator over the longer list is shared across the outer loop, so matches must keep
        // their order but need not be contiguous. For example, a=1,3 and b=1,2,3 give
        // A_IS_SUBSEQUENCE.
        while (i1.hasNext()) {
            T item = i1.next();
            boolean found = false;
            while (i2.hasNext()) {
                if (comparator.compare(item, i2.next()) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return ListContainingRelation.OTHER;
        }
        if (shorter == a)
            return ListContainingRelation.A_IS_SUBSEQUENCE;
        else
            return ListContainingRelation.B_IS_SUBSEQUENCE;
    }

    public static enum ListContainingRelation {
        IDENTICAL, A_IS_SUBSEQUENCE, B_IS_SUBSEQUENCE, OTHER;
        /**
         * An out-of-range ordinal returns null instead of throwing.
         */
        public static ListContainingRelation fromOrdinal(int id) {
            try {
                return values()[id];
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static <T extends Comparable<? super T>> int compareArrays(T[] array1,
            T[] array2) {
        // A null array sorts before a non-null one.
        if ((array1 == null) != (array2 == null)) {
            return (array1 == null) ? -1 : 1;
        } else if (array1 == null) {
            return 0;
        }
        int i = 0;
        int j = 0;
        while ((i < array1.length) && (j < array2.length)) {
            T t1 = array1[i++];
            T t2 = array2[j++];
            if ((t1 == null) != (t2 == null)) {
                return (t1 == null) ? -1 : 1;
            } else if (t1 == null) {
                continue;
            }
            int r = t1.compareTo(t2);
            if (r != 0) {
                return r;
            }
        }
        // When one array is a prefix of the other, the shorter sorts first. For example, [1,2]
        // against [1,2,3] gives -1.
        return (i == array1.length) ? ((j == array2.length) ? 0 : -1) : 1;
    }

    /**
     * Searches for all sublists (target) within the source list
     * 
     * @param source
     *            List to search in
     * @param target
     *            Sublist to search for
     * @return A list of indexes within source where an identical sublist starts
     */
    public static List<Integer> allIndexesOfSublist(List<?> source, List<?> target) {
        List<Integer> result = new ArrayList<>();
        int counter = 0;
        int sourceSize = source.size();
        if (target.size() > 0) {
            int idx;
            // counter is the offset of the current sublist within the original, and the search
            // resumes after each match, so matches never overlap. For example, source 1,1,1,1 with
            // target 1,1 gives [0, 2]. An empty target gives an empty list.
            while ((idx = Collections.indexOfSubList(source, target)) >= 0) {
                result.add(idx + counter);
                counter += idx + target.size();
                if (counter >= sourceSize) {
                    break;
                }
                source = source.subList(idx + target.size(), source.size());
            }
        }
        return result;
    }

    public static <T extends Comparable<T>, S extends Comparable<S>> Map<S, T> swapKeyValue(
            Map<T, S> ts) {
        if (ts == null)
            return null;
        Map<S, T> st = new Hashtable<S, T>();
        for (T t : ts.keySet()) {
            S s = ts.get(t);
            // Null values are skipped because Hashtable rejects null keys. When values repeat, the
            // key iterated last wins.
            if (s != null)
                st.put(s, t);
        }
        return st;
    }

    public static List<Range> splitRange(Range range, int divide) {
        if (divide <= 0) {
            throw new IllegalArgumentException("Divide must be > 0");
        }
        List<Range> r = new ArrayList<Range>(divide);

        // Size is rounded up, so the last piece may be shorter and there may be fewer than divide
        // pieces. For example, a size of 4 over 0..9 gives 0-3, 4-7 and 8-9.
        int from, to, size = (int) Math.ceil((double) range.range() / divide);
        from = range.start;
        while (from <= range.end) {
            to = from + size - 1;
            if (to > range.end)
                to = range.end;
            r.add(new Range(from, to));
            from = to + 1;
        }
        return r;
    }

    /**
     * Assumes both lists are sorted according to the order dictated by
     * comparator, returns a List containing the union of both a and b, up to a
     * maximum of 'limit' items, also sorted. Using a negative value for 'limit'
     * removes the limit.
     */
    public static <T> List<T> collate(Collection<T> a, Collection<T> b,
            Comparator<T> comparator, int limit) {
        return collate(a, b, comparator, limit, true);
    }

    /**
     * Assumes both lists are sorted according to the order dictated by
     * comparator, returns a List containing the union of both a and b, up to a
     * maximum of 'limit' items, also sorted. Using a negative value for 'limit'
     * removes the limit.
     * <p>
     * If keepDuplicates is false, then duplicate items will transform as '1,1'
     * --> '1'. That is - only the first 'duplicate' item will be placed in the
     * list.
     */
    public static <T> List<T> collate(Collection<T> a, Collection<T> b,
            Comparator<T> comparator, int limit, boolean keepDuplicates) {
        if ((a == null) || (b == null) || (comparator == null)) {
            throw new IllegalArgumentException();
        }
        // A negative limit means no cap, so the capacity falls back to the combined size.
        List<T> results = new ArrayList<T>(limit < 0 ? a.size() + b.size() : Math.min(a.size() + b.size(), limit));
        List<Iterator<T>> its = new ArrayList<Iterator<T>>(2);
        its.add(a.iterator());
        its.add(b.iterator());
        List<T> next = new ArrayList<T>(2);
        for (Iterator<? extends T> it : its) {
            if (it.hasNext())
                next.add(it.next());
            else
                next.add(null);
        }
        T last = null;
        int pick = -1;
        while ((limit < 0) || (results.size() < limit)) {
            if (pick >= 0) {
                Iterator<? extends T> it = its.get(pick);
                if (it.hasNext())
                    next.set(pick, it.next());
                else
                    next.set(pick, null);
            }
            pick = -1;
            for (int i = 0; i < next.size(); i++) {
                // The strict > keeps the earlier source on ties, so equal items from a come before
                // those from b. A null element is treated like the end of its collection.
                if ((next.get(i) != null)
                        && ((pick < 0) || (comparator.compare(next.get(pick),
                                next.get(i)) > 0))) {
                    pick = i;
                }
            }
            if (pick < 0)
                break;
            T c = next.get(pick);
            // Output is sorted, so all equal items are adjacent, and comparing with only the last
            // added item is enough to drop duplicates.
            if (keepDuplicates || (last == null)
                    || (comparator.compare(last, c) != 0)) {
                results.add(c);
                last = c;
            }
        }
        return results;
    }
    
    /**
     * Validates that all the items in the collection are in the range [minRange, maxRange]  
     * @param collection Collection of items to validate
     * @param minRange lower limit
     * @param maxRange upper limit
     * @return True if all the items are within the range otherwise False
     */
    public static boolean validateItemsRange(Collection<Integer> collection, Integer minRange, Integer maxRange) {
        for (Integer item: collection) {
            // Both bounds are inclusive, and an empty collection returns true. A null item throws
            // NullPointerException when it is unboxed.
            if (item < minRange || item > maxRange) {
                return false;
            }
        }
        return true;
    }

}
