/*
 * A timestamp-based hit collector that, when given a document from a previous page, skips every
 * hit at or before that document in (timestamp, index-wide doc id) order.
 */
package com.vmware.loginsight.analytics;

import java.io.IOException;

import org.apache.lucene.search.ScoreDoc;

/**
 * Least recent time collector; when an after-document is given, only hits following it are collected.
 */
public class LeastRecentTimeCollector extends TimestampBasedCollector {
    private final ScoreDoc afterDoc;
    private final long baseTime;
    
    public LeastRecentTimeCollector(ScoreDoc afterDoc, int numHits, String requestToken) throws IOException {
        super(numHits, false, requestToken);
        this.afterDoc = afterDoc;
        if (afterDoc != null) {
            // afterDoc must be a TimestampDoc, and its timestamp becomes the paging boundary.
            baseTime = ((TimestampDoc) afterDoc).getTimestamp();
        } else {
            baseTime = 0L;
        }
    }

    public LeastRecentTimeCollector(int numHits, String requestToken) throws IOException {
        this(null, numHits, requestToken);
    }

    @Override
    public void collect(int doc) throws IOException {
        if (afterDoc == null) {
            super.collect(doc);
        } else {
            long ts = comparator.getCurrentSegmentValue(doc);
            // Adding docBase turns the segment-relative id into an index-wide one. Example: with a
            // boundary at timestamp 500 and doc 42, a hit at 500 with id 43 is collected, but id
            // 42 or timestamp 499 is not.
            if (ts > baseTime || ((ts == baseTime) && (doc + docBase > afterDoc.doc))) {
                super.collect(doc);
            } else {
                // Skipped hits still count toward totalHits, so the total covers every match and
                // not just this page.
                totalHits++;
            }
        }
    }
}
