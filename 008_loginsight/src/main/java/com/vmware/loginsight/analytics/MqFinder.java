/*
 * Runs the candidate query through a newest-first or oldest-first timestamp collector. It returns
 * the top hits' message locations, with this finder's bucket set, along with the collector's total
 * hit count. Matching terms are always an empty set. A cancelled query gives empty results with
 * zero hits instead of an error.
 */
package com.vmware.loginsight.analytics;

import com.google.common.base.Optional;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;

public class MqFinder extends MessagesFinder {
  private static final Logger logger = CustomLogger.getLogger(MqFinder.class);

  public MqFinder(IndexSearcher searcher, BucketId bucketId, Query candidateQuery, Optional<OrderDirection> timestampSort, String requestToken) {
    super(searcher, bucketId, candidateQuery, timestampSort, requestToken);
  }

  @Override
  public SearchResults find(int topK) throws IOException {
    boolean cancelled = false;
    // Caps the collector size at the index's document count: with maxDoc 30 and topK 100, 30 slots
    // are used.
    topK = Math.min(searcher.getIndexReader().maxDoc(), topK);
    TimestampBasedCollector collector = timestampSort == OrderDirection.DESC ?
        new MostRecentTimeCollector(topK, requestToken) :
        new LeastRecentTimeCollector(topK, requestToken);

    try {
      searcher.search(candidateQuery, collector);
    } catch (QueryCancelledRuntimeException e) {
      logger.warn("Stopped collecting messages as query " + requestToken + " has been cancelled.");
      cancelled = true;
    } finally {
      // finish runs whether the search completed, was cancelled or threw.
      collector.finish();
    }

    MessageSearchResults results = new MessageSearchResults();
    results.setMatchingTerms(new TinySet<>());
    // On cancellation, anything already collected is discarded.
    if (cancelled) {
      results.setMsgIds(new ArrayList<>(0));
      results.setTotalHits(0L);
      return new SearchResults().setMessageResults(results);
    }
    TopDocs topDocs = collector.topDocs();
    List<MessageIdTimestamp> msgs = loadMessageIdTimestamps(topDocs);

    fillInBucketId(msgs);
    results.setMsgIds(msgs);
    results.setTotalHits(topDocs.totalHits);
    return new SearchResults().setMessageResults(results);
  }
}
