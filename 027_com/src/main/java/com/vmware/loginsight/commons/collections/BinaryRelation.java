/*
 * Stores a relation over one type as a map from each element to the set of elements it relates to,
 * with each set created on first add. Derived relations are always built as new objects:
 * transitiveClosure numbers every element seen as a key or value, fills a boolean matrix and
 * closes it; reverse flips each pair; extend composes one step with another relation.
 * topologicalSort walks the reversed relation depth-first, so each element is listed after the
 * elements that relate to it.
 */
package com.vmware.loginsight.commons.collections;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BinaryRelation<T> extends HashMap<T, Set<T>> {

    private static final long serialVersionUID = 1L;

    public BinaryRelation() {
        super();
    }

    /**
     * Copies each key's set into a fresh set through addAll, so later adds to the copy leave this
     * relation's sets untouched.
     */
    public BinaryRelation(final BinaryRelation<T> other) {
        for (Entry<T, Set<T>> e : other.entrySet())
            addAll(e.getKey(), e.getValue());
    }

    public boolean contains(final T t1, final T t2) {
        final Set<T> set = get(t1);
        return set != null && set.contains(t2);
    }

    public void add(final T t1, final T t2) {
        addAll(t1, t2);
    }

    public void addAll(final T t, final T... ts) {
        addAll(t, Arrays.asList(ts));
    }

    /**
     * An empty collection still leaves an empty set under t, so t becomes a key.
     */
    public void addAll(final T t, final Collection<T> ts) {
        getOrSprout(t).addAll(ts);
    }

    /**
     * Example: with a→b and b→c, the indices are a=0, b=1, c=2, and the pass with k=1 sets
     * related[0][2], so the result gains a→c.
     */
    public BinaryRelation<T> transitiveClosure() {
        final Pair<Map<Integer, T>, Map<T, Integer>> indices = getIndices();
        final Map<Integer, T> index2object = indices.getFirst();
        final Map<T, Integer> object2index = indices.getSecond();
        final int n = index2object.size();
        final boolean[][] related = new boolean[n][n];
        for (int i = 0; i < n; i++)
            related[i][i] = false;
        for (int i = 0; i < n; i++) {
            final Set<T> ts = get(index2object.get(i));
            if (ts != null)
                for (T t : ts)
                    related[i][object2index.get(t)] = true;
        }
        // Warshall's closure: after pass k, related[i][j] holds if j is reachable from i through
        // intermediates indexed at most k, which is why k must be the outermost loop.
        for (int k = 0; k < n; k++)
            for (int i = 0; i < n; i++)
                for (int j = 0; j < n; j++)
                    related[i][j] |= related[i][k] && related[k][j];
        // Starting from a copy keeps the existing pairs, including keys that map to empty sets.
        final BinaryRelation<T> r = new BinaryRelation<T>(this);
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                if (related[i][j])
                    r.add(index2object.get(i), index2object.get(j));
        return r;
    }

    /**
     * Numbers elements 0..n-1 in first-encounter order over keys and then their values, so
     * elements that appear only as values still get an index; the two maps are inverses of each
     * other.
     */
    private Pair<Map<Integer, T>, Map<T, Integer>> getIndices() {
        final Map<Integer, T> index2object = new HashMap<Integer, T>();
        final Map<T, Integer> object2index = new HashMap<T, Integer>();
        int n = 0;
        for (Entry<T, Set<T>> e : entrySet()) {
            final Iterator<T> i = Iterators
                    .concat(Iterators.singletonIterator(e.getKey()), e.getValue().iterator());
            while (i.hasNext()) {
                final T t = i.next();
                if (!object2index.containsKey(t)) {
                    index2object.put(n, t);
                    object2index.put(t, n++);
                }
            }
        }
        return new Pair<Map<Integer, T>, Map<T, Integer>>(index2object, object2index);
    }

    public List<T> topologicalSort() {
        return topologicalSort(null);
    }

    /**
     * A non-null targets set only filters what is emitted; the walk still passes through every
     * element, so the order among targets follows paths through non-targets. Example: for a→b and
     * b→c the result is a, b, c. On a cycle the visited set stops re-entry, so the walk ends, and
     * the cycle's members come out in an order set by where the walk starts.
     */
    public List<T> topologicalSort(final Set<T> targets) {
        final T[] objects = (T[]) getIndices().getSecond().keySet().toArray();
        final List<T> ordered = new ArrayList<T>(objects.length);
        final BinaryRelation<T> reversed = reverse();
        final Set<T> visited = new HashSet<T>();
        for (T t : objects)
            reversed.traverse(t, targets, ordered, visited);
        return ordered;
    }

    /**
     * Keys that map to empty sets disappear from the result, because only pairs are copied.
     */
    public BinaryRelation<T> reverse() {
        final BinaryRelation<T> r = new BinaryRelation<T>();
        for (T t : keySet())
            for (T u : get(t))
                r.add(u, t);
        return r;
    }

    /**
     * The result keeps all of this relation's pairs and adds t→v wherever t→u holds here and u→v
     * holds in other; this is a single step, not a closure.
     */
    public BinaryRelation<T> extend(final BinaryRelation<T> other) {
        final BinaryRelation<T> r = new BinaryRelation<T>(this);
        for (Entry<T, Set<T>> e : entrySet()) {
            final T t = e.getKey();
            for (T u : e.getValue())
                if (other.containsKey(u))
                    for (T v : other.get(u))
                        r.add(t, v);
        }
        return r;
    }

    /**
     * Post-order: an element is appended only after everything reachable from it, which on the
     * reversed relation means after all of its predecessors in the original.
     */
    private void traverse(final T t, final Set<T> targets, final List<T> ordered,
            final Set<T> visited) {
        if (!visited.contains(t)) {
            visited.add(t);
            final Set<T> ts = get(t);
            if (ts != null)
                for (T u : ts)
                    traverse(u, targets, ordered, visited);
            if (targets == null || targets.contains(t))
                ordered.add(t);
        }
    }

    /**
     * Returns the live set, so callers that add to it change this relation directly.
     */
    private Set<T> getOrSprout(final T t) {
        Set<T> ts = get(t);
        if (ts == null)
            put(t, ts = new HashSet<T>());
        return ts;
    }

}
