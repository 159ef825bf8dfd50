/*
 * An ArrayList that also carries two counts, total items and total matches, both zero until set.
 * Neither count is tied to size() or updated when elements change.
 */
package com.vmware.loginsight.commons.db.data;

import java.util.ArrayList;

public class FilteredResultList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    private int totalItems;
    private int totalMatches;

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int i) {
        this.totalItems = i;
    }

    public int getTotalMatches() {
        return totalMatches;
    }

    public void setTotalMatches(int m) {
        this.totalMatches = m;
    }

}
