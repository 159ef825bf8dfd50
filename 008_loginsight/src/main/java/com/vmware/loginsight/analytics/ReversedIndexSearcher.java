/*
 * Index searcher that visits the reader's segments in reverse order, so the collector receives the
 * last leaf first.
 */
package com.vmware.loginsight.analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Weight;

public class ReversedIndexSearcher extends IndexSearcher {
    public ReversedIndexSearcher(IndexReader reader) {
        super(reader);
    }

    @Override
    protected void search(List<AtomicReaderContext> leaves, Weight weight, Collector collector) throws IOException {

        // Reverses a copy, so the list passed in by the caller is left in its original order.
        List<AtomicReaderContext> reversed = new ArrayList<AtomicReaderContext>(leaves);
        Collections.reverse(reversed);
        super.search(reversed, weight, collector);
    }
}
