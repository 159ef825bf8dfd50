/*
 * Pairs a replaceable index searcher with a usage count kept in an AtomicInteger, so each count
 * operation is atomic on its own, while setSearcher swaps a plain, unsynchronized reference.
 */
package com.vmware.loginsight.indices;

import com.vmware.loginsight.analytics.IndexDirectorySearcher;

import java.util.concurrent.atomic.AtomicInteger;

public class SearcherReference {
    private IndexDirectorySearcher searcher;
    private AtomicInteger usage;

    SearcherReference(IndexDirectorySearcher searcher, int usage) {
        this.searcher = searcher;
        this.usage = new AtomicInteger(usage);
    }

    void incUsage() {
        usage.incrementAndGet();
    }

    void clearUsage() {
        usage.set(0);
    }

    int getUsage() {
        return usage.get();
    }

    void setSearcher(IndexDirectorySearcher s) {
        searcher = s;
    }

    IndexDirectorySearcher getSearcher() {
        return searcher;
    }
}
