package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.util.PriorityQueue;

/**
 * Used to collect the top hits based on the log event timestamps
 * rather than the document ids, using the TimestampFieldComparator.
 */
public class TimestampBasedCollector extends TopDocsCollector<TimestampBasedCollector.Entry> {

   /* Represents a match with a specific composite score, slot index and doc id*/
   static class Entry extends ScoreDoc {
      /**
       * Index into the comparator's value slots, in the range 0 to numHits-1.
       */
      public final int slot;

      public Entry(int slot, int doc, float score) {
         super(doc, score);
         this.slot = slot;
      }
   }

   /* Embeds the timestamp a result match along with the common data*/
   public static class TimestampDoc extends ScoreDoc {
      private final long timestamp;

      public TimestampDoc(int doc, float score, long timestamp) {
         super(doc, score);
         this.timestamp = timestamp;
      }

      public final long getTimestamp() {
         return timestamp;
      }
   };

   /* A priority queue ordering entries by timestamp, then by doc id */
   private static class TimestampHitQueue extends PriorityQueue<Entry> {
      private final TimestampFieldComparator comparator;
      private final int valueMultiplier;

      public TimestampHitQueue(int size, TimestampFieldComparator comparator, boolean descending) {
         super(size);
         this.comparator = comparator;
         // The sign flips every comparison, and the doc-id tie-break too, for ascending order.
         this.valueMultiplier = descending ? 1 : -1;
      }

      @Override
      protected boolean lessThan(Entry a, Entry b) {
         assert a != b;
         assert a.slot != b.slot;

         final int c = valueMultiplier * comparator.compare(a.slot, b.slot);
         if (c != 0) {
            return c > 0;
         }

         // Break ties by id.  Since scores are all equal, we should
         // break ties in consistent manner, even if ascending order is used.
         return a.doc * valueMultiplier < b.doc * valueMultiplier;
      }

      /**
       * Returns the entry as a TimestampDoc carrying its timestamp.
       */
      protected ScoreDoc fillTimestamp(Entry entry) {
         // The score is fixed at 1.0, because ordering comes only from the timestamp.
         return new TimestampDoc(entry.doc, 1.0f, comparator.value(entry.slot));
      }
   }

   private static final ScoreDoc[] NO_RESULT = new ScoreDoc[0];
   protected final TimestampFieldComparator comparator;
   private final int numHits;
   private final int valueMultiplier;
   protected int docBase;
   private Entry bottom;
   private boolean queueFull;
   private int collectedHits;
   private String requestToken;

   public TimestampBasedCollector(int numHits, boolean descending, String requestToken) throws IOException {
      // The parent gets no queue; pq is assigned below, before any hit is collected.
      super(null);
      this.numHits = numHits;
      this.valueMultiplier = descending ? 1 : -1;
      comparator = new TimestampFieldComparator(numHits);
      pq = new TimestampHitQueue(numHits, comparator, descending);
      collectedHits = 0;
      this.requestToken = requestToken;
   }

  @Override
  public void setNextReader(AtomicReaderContext context) throws IOException {
     // Cancellation is checked once per segment, not per document, and aborts the search with a
     // runtime exception.
     if (LogSearchWorkerCancellationManager.getInstance().isCancelled(requestToken)) {
        throw new QueryCancelledRuntimeException();
     }
     docBase = context.docBase;
     comparator.setNextReader(context);
  }

  @Override
  public boolean acceptsDocsOutOfOrder() {
    // Out-of-order docs are accepted because equal timestamps are broken by global doc id, not by
    // arrival order.
    return true;
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {
    comparator.setScorer(scorer);
  }

  @Override
  public void collect(int doc) throws IOException {
    //No scoring is performed; hits are ordered by the
    //timestamp field read through TimestampFieldComparator.
    //The document with global id 0 is never collected.
    if (doc + docBase == 0) {
      return;
    }
    ++totalHits;
    ++collectedHits;
    if (queueFull) {
      // Fastmatch: return if this hit is not competitive
      final int c = valueMultiplier * comparator.compareBottom(doc);
      if (c < 0 ||
         // Tie to a negative score, prefer smaller doc ids over larger ones
         (c == 0 && (doc + docBase) * valueMultiplier < bottom.doc * valueMultiplier)) {
        return;
      }

      // This hit is competitive - replace bottom element in queue & adjustTop
      comparator.copy(bottom.slot, doc);

      bottom.doc = docBase + doc;

      // updateTop re-sorts the queue after the bottom's value was overwritten in place. The new
      // top must then be handed to the comparator again.
      bottom = pq.updateTop();
      comparator.setBottom(bottom.slot);
    } else {
      // Startup transient: queue is not yet full:
      final int slot = collectedHits - 1;
      comparator.copy(slot, doc);
      bottom = pq.add(new Entry(slot, docBase + doc, Float.NaN));
      queueFull = collectedHits == numHits;
      if (queueFull) {
        comparator.setBottom(bottom.slot);
      }
    }
  }

  protected void populateResults(ScoreDoc[] results, int hits) {
    TimestampHitQueue queue = (TimestampHitQueue) pq;
    // pop returns the least competitive entry first, so the array is filled from the end to put
    // the best hit at index 0.
    for (int i = hits - 1; i >= 0; i--) {
      // Get the result, filling with sort fields
      results[i] = queue.fillTimestamp(queue.pop());
    }
  }

  @Override
  protected TopDocs newTopDocs(ScoreDoc[] results, int start) {
    if (results == null) {
      results = NO_RESULT;
    }

    // No sort fields are given, and the max score is 1, to match the fixed per-hit score.
    return new TopFieldDocs(totalHits, results, null, 1);
  }

  public void finish() {
    comparator.finish();
  }
}
