package com.vmware.loginsight.commons.collections;

import com.google.common.base.Optional;

import java.util.Set;

/**
 * Similarity sets.
 */
public interface SimSet<E extends SimSet.Entry> extends Set<E> {

    /**
     * An entry of a similarity set.
     */
    interface Entry {

        /**
         * Returns the distance between this entry and some other entry. Always distance(a,b) == distance(b,a).
         *
         * @param o
         *            The other entry.
         * @param limit
         *            An (optional) limit for the distance. Implementations are free to stop calculating once they know
         *            that this limit will be exceeded.
         * @return
         *            The distance, or the limit value +1 if the limit was exceeded (optional optimization).
         */
        double distance(Entry o, double limit);

    }

    /**
     * Returns an entry that matches the given entry according the distance function.
     *
     * In case multiple candidates would match, a implementation is free to return any element that does. E.g. this
     * could be the first match, the nearest match or any other match of choice.
     *
     * @param entry
     *            The entry to search for.
     * @param threshold
     *            The threshold that defines until which distance an entry is considered to match.
     * @return
     *            The entry from the set that matches the given entry according to the given threshold, or an empty
     *            optional if no match was found.
     */
    Optional<E> get(E entry, double threshold);

}
