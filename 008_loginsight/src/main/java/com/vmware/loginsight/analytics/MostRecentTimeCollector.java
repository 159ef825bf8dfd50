/*
 * Collects hits newest-first. When given an anchor hit from a previous page, it only keeps hits
 * that sort after that anchor.
 */
package com.vmware.loginsight.analytics;

import java.io.IOException;

import org.apache.lucene.search.ScoreDoc;

public class MostRecentTimeCollector extends TimestampBasedCollector {
  private final ScoreDoc afterDoc;
  private final long baseTime;

  public MostRecentTimeCollector(ScoreDoc afterDoc, int numHits, String requestToken) throws IOException {
    super(numHits, true, requestToken);
    this.afterDoc = afterDoc;
    if (afterDoc != null) {
      this.baseTime = ((TimestampDoc) afterDoc).getTimestamp();
    } else {
      this.baseTime = Long.MAX_VALUE;
    }
  }

  public MostRecentTimeCollector(int numHits, String requestToken) throws IOException {
    this(null, numHits, requestToken);
  }

  @Override
  public void collect(int doc) throws IOException {
    if (afterDoc == null) {
      super.collect(doc);
    } else {
      long ts = comparator.getCurrentSegmentValue(doc);
      // A hit is kept if it is older than the anchor, or has the same timestamp and a lower global
      // doc number. Example: with anchor ts 100 and doc 50, ts 100 at doc 49 is kept; doc 50, or
      // any ts 101, is only counted.
      if (ts < baseTime || (ts == baseTime && (doc + docBase) < afterDoc.doc)) {
        super.collect(doc);
      } else {
        totalHits++;
      }
    }
  }
}
