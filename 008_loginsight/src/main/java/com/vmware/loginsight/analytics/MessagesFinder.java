/*
 * Base for finders that run a candidate query against one bucket's index and turn the Lucene hits
 * into message locations. Subclasses implement find. The helpers load each hit's stored message
 * ID, attach the timestamp that the collector recorded, and stamp this finder's bucket on every
 * location.
 */
package com.vmware.loginsight.analytics;

import com.google.common.base.Optional;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public abstract class MessagesFinder {
  private static final Logger logger = CustomLogger.getLogger(MessagesFinder.class);

  protected final IndexSearcher searcher;
  protected final BucketId bucketId;
  protected final StoreFieldLoader storeFieldLoader;
  protected final Query candidateQuery;
  protected final OrderDirection timestampSort;
  protected final String requestToken;

  public MessagesFinder(IndexSearcher searcher, BucketId bucketId, Query candidateQuery, Optional<OrderDirection> timestampSort, String requestToken) {
    this.searcher = searcher;
    this.bucketId = bucketId;
    this.candidateQuery = candidateQuery;
    this.storeFieldLoader = new StoreFieldLoader(searcher);
    // An absent sort direction defaults to newest-first (DESC).
    this.timestampSort = timestampSort.or(OrderDirection.DESC);
    this.requestToken = requestToken;
  }

  public abstract SearchResults find(int topK) throws IOException;

  /**
   * Hit order is kept, but hits whose ID cannot be loaded are dropped, so the list can be shorter
   * than scoreDocs. The cast requires every ScoreDoc to be a TimestampDoc; any other kind fails
   * with ClassCastException.
   */
  protected List<MessageIdTimestamp> loadMessageIdTimestamps(TopDocs topDocs) throws IOException {
    List<MessageIdTimestamp> msgs = new ArrayList<>(topDocs.scoreDocs.length);

    for (ScoreDoc doc: topDocs.scoreDocs) {
      MessageIdTimestamp m = storeFieldLoader.loadMsgId(doc.doc);

      if (m == null) {
        // A missing ID for doc 0 is skipped without logging; for any other doc a warning is
        // logged.
        if (doc.doc != 0) {
          logger.warn("Cannot load message ID for doc " + doc.doc);
        }
      } else {
        m.setTimestamp(((TimestampBasedCollector.TimestampDoc) doc).getTimestamp());
        msgs.add(m);
      }
    }
    return msgs;
  }

  protected void fillInBucketId(List<MessageIdTimestamp> msgs) {
    for (MessageIdTimestamp msgLoc : msgs) {
      msgLoc.setBucketId(this.bucketId);
    }
  }
}
