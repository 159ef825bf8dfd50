/*
 * Turns the documents a Lucene search matches into grouped aggregation results without facets.
 * Matching document ids are gathered into pooled buffers of fixed size. Each full buffer goes to a
 * thread pool as a task, along with the count of documents passed over since the last hand-off.
 * Each task loads its stored messages, groups them by bucketed group-by values and runs per-field
 * aggregators into a private map. It then merges that map, under one shared mutex, into a final
 * map and an incremental map. The incremental map is pushed as a partial result once a time period
 * has passed, then emptied. A Phaser counts outstanding tasks, and finish() waits on it before the
 * last push and returns the final map with the error count.
 */
package com.vmware.loginsight.analytics.facetless;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.analytics.BoundedAggregationMap;
import com.vmware.loginsight.analytics.EnabledFieldBit;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.ErrorUtils;
import com.vmware.loginsight.analytics.MessageContentChecker;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageLoader;
import com.vmware.loginsight.analytics.PartialQueryResultManager;
import com.vmware.loginsight.analytics.QueryProgress;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.StoreFieldLoader;
import com.vmware.loginsight.analytics.TAggregationMapHelper;
import com.vmware.loginsight.analytics.TAggregationStatusMap;
import com.vmware.loginsight.analytics.TFieldAggregationStatus;
import com.vmware.loginsight.analytics.TFieldAggregationStatuses;
import com.vmware.loginsight.analytics.TFieldTuple;
import com.vmware.loginsight.analytics.facet.GroupBuckets;
import com.vmware.loginsight.analytics.scheduler.LogSearcherThread;
import com.vmware.loginsight.analytics.scheduler.LogSearcherThreadPool;
import com.vmware.loginsight.analytics.scheduler.PriorityTask;
import com.vmware.loginsight.analytics.scheduler.QueryPriority;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;
import com.vmware.loginsight.ingestion.InvalidBucketException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.CacheAlignedPIQL;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.piql.SelectFieldItem;
import com.vmware.loginsight.piql.SelectItem;
import com.vmware.loginsight.repository.RepositoryReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.facet.search.ArraysPool;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;

/**
 * This class collects the aggregation result for the query without facets.
 */
public class FacetlessCollector extends Collector {
   private static final Logger logger = CustomLogger.getLogger(FacetlessCollector.class);
   /**
    * Tag passed when a borrowed decompressed segment is returned to the repository pool.
    */
   private static String BORROW_ID = FacetlessCollector.class.getSimpleName();
   /**
    * Shared by every collector instance and created once by initDocIdArrayAllocator. Each array it
    * hands out holds DEFAULT_MSG_BUFFER_SIZE ids and is freed by the task that received it.
    */
   private static volatile ArraysPool docIdArrayAllocator = null;
   /**
    * A buffer is submitted as a task as soon as it holds this many document ids.
    */
   public static final int DEFAULT_MSG_BUFFER_SIZE = 1000;
   /**
    * Tasks check for cancellation when the loop index is 0, 200, 400 and so on.
    */
   private static final int CHECK_CANCEL_INTERVAL = 200;

   private final FacetlessQueryInfo queryInfo;
   /**
    * State shared by the collector and all of its tasks. It is an inner class so that pushResult
    * can read the enclosing collector's numDocs.
    */
   private class FacetlessQueryInfo {
      private final TinyMap<String, AggregationFunctions> fieldFunctions;
      private final MessageLoader messageLoader;
      private final StoreFieldLoader storeFieldLoader;
      private final MessageContentChecker messageContentChecker;
      private final CacheAlignedPIQL aligned;
      private final List<String> groupByFields;
      private final List<GroupBuckets> groupBuckets;
      /**
       * Accumulates every merged task result and is what finish() returns.
       */
      private final TAggregationStatusMap finalAggregationMap;
      /**
       * Holds only what has merged since the last partial push; its group map is replaced after
       * each push.
       */
      private final TAggregationStatusMap incrementalAggregationMap;
      private final Phaser phaser;
      private final String requestToken;
      /**
       * Guards both maps, currentlyScannedDocs, lastPushPartialResult and errors against
       * concurrent tasks.
       */
      private final Object mapMutex = new Object();
      private final PartialQueryResultManager partialResultManager;
      private final long pushPartialResultPeriod;
      /**
       * With -1, the first merge sees a gap equal to the whole current epoch time, so it pushes
       * unless the period is larger than that.
       */
      private long lastPushPartialResult;
      /**
       * Documents scanned since the last push; it feeds the progress fraction and is reset on each
       * push.
       */
      private int currentlyScannedDocs = 0;
      private int errors = 0;

      FacetlessQueryInfo(CacheAlignedPIQL aligned, MessageLoader messageLoader, StoreFieldLoader storeFieldLoader,
                         MessageContentChecker messageContentChecker,
                         List<String> groupByFields, List<GroupBuckets> groupBuckets,
                         Phaser phaser, String requestToken, PartialQueryResultManager partialResultManager,
                         long pushPartialResultPeriod) {
         this.aligned = aligned;
         PIQLQuery transformed = aligned.transformed;
         this.fieldFunctions = PIQLQueryHelper.collectAggregateFields(transformed);
         this.messageLoader = messageLoader;
         this.storeFieldLoader = storeFieldLoader;
         this.messageContentChecker = messageContentChecker;
         this.groupByFields = groupByFields;
         this.groupBuckets = groupBuckets;
         // Both maps start with the same field list, in the key order of fieldFunctions.
         this.finalAggregationMap = newEmptyAggregationStatusMap(transformed, fieldFunctions);
         this.incrementalAggregationMap = newEmptyAggregationStatusMap(transformed, fieldFunctions);
         this.phaser = phaser;
         this.requestToken = requestToken;
         this.partialResultManager = partialResultManager;
         this.pushPartialResultPeriod = pushPartialResultPeriod;
         this.lastPushPartialResult = -1;
      }

      /**
       * Steps run in this order: merge into the incremental map, realign its time values, maybe
       * push, then merge into the final map. Because the push follows the merge, newMap is
       * included in the partial result it sends.
       */
      private void mergeResult(TAggregationStatusMap newMap, int scannedDocs) {
         synchronized (mapMutex) {
            currentlyScannedDocs += scannedDocs;
            TAggregationMapHelper.mergeInto(this.incrementalAggregationMap, newMap);
            TAggregationMapHelper.realignGroupByTimeValues(incrementalAggregationMap, aligned.properties);
            long current = System.currentTimeMillis();
            // Example: with a period of 1000 and a last push at 5000, a merge at 5800 does not
            // push, but a merge at 6000 does and sets the last push to 6000.
            if (current - lastPushPartialResult >= pushPartialResultPeriod) {
               pushResult();
               lastPushPartialResult = current;
            }
            // The final map receives every result whether or not a push happened.
            TAggregationMapHelper.mergeInto(this.finalAggregationMap, newMap);
         }
      }

      /**
       * Also called from mergeResult while the mutex is already held; Java monitors are reentrant,
       * so this does not deadlock.
       */
      private void pushResult() {
         synchronized (mapMutex) {
            TAggregationStatusMap map = new TAggregationStatusMap();
            // The new map takes the current field list and group map by reference. Replacing the
            // group map afterwards keeps later merges out of the one that was published.
            map.setFields(incrementalAggregationMap.getFields())
                  .setGroupMap(incrementalAggregationMap.getGroupMap())
                  .setOverflowed(incrementalAggregationMap.isOverflowed())
                  .setEstimated(incrementalAggregationMap.isEstimated());
            SearchResults results = new SearchResults().setAggregationMap(map);
            // When an alias mutator is present, the group results are rewritten before publishing.
            if (messageLoader.getAliasQueryMutator() != null) {
               results = messageLoader.getAliasQueryMutator()
                     .rewriteGroupQueryResults(aligned.transformed, results, requestToken, partialResultManager);
            }
            // Progress covers only documents counted since the previous push. For example, 2500
            // scanned out of numDocs 10000 reports 0.25.
            partialResultManager.updateResult(requestToken, results,
                  new QueryProgress(((double) currentlyScannedDocs) / (double) numDocs));
            // Starts a fresh, empty group map for the next interval while keeping the field list.
            this.incrementalAggregationMap.setGroupMap(BoundedAggregationMap.newInstance(aligned.transformed)); // Field should stay unchanged
            currentlyScannedDocs = 0; // only reset scannedDocs field
         }
      }

      /**
       * The counter changes under the mutex; the error itself is recorded with the result manager
       * outside it.
       */
      private void setError(ErrorCode code, Exception e) {
         synchronized (mapMutex) {
            errors++;
         }
         ErrorUtils.markError(partialResultManager, requestToken, code, e);
      }
   }

   /**
    * Buffer being filled by collect; it is null until the first collect after each submission,
    * because ownership passes to the task.
    */
   private int[] currentDocIdBuffer = null;
   private int currentDocIdBufferIdx = 0;
   /**
    * Added to each per-segment doc number to form the index-wide id that the stored-field loader
    * receives.
    */
   private int docBase;
   /**
    * Once true, collect drops documents and finish stops waiting.
    */
   private boolean hasBeenCancelled = false;
   /**
    * Makes finish() run its body at most once; later calls get null.
    */
   private AtomicBoolean hasFinished = new AtomicBoolean(false);
   /**
    * Shared with every task. The first task that hits InvalidBucketException sets it, after which
    * submitTask drops buffers and queued tasks skip their work.
    */
   private final AtomicBoolean isBucketInvalid = new AtomicBoolean(false);
   private final int numDocs;
   /**
    * Segment documents passed over, matching or not, since the last submission; it becomes the
    * task's scannedDocs.
    */
   private int scannedDocsInBatch = 0;
   private int segmentNumDocs = 0;
   /**
    * Doc number in the current segment at which the last buffer was submitted, or -1 if none has
    * been submitted in this segment.
    */
   private int submitDocInSegment = -1;
   private LogSearcherThreadPool logSearcherThreadPool;
   private int priority;


   public FacetlessCollector(LogSearcherThreadPool logSearcherThreadPool, MessageLoader messageLoader, IndexSearcher searcher,
                             MessageContentChecker messageContentChecker,
                             CacheAlignedPIQL aligned, String requestToken,
                             PartialQueryResultManager partialResultManager,
                             long pushPartialResultPeriod,
                             int priority) {
      initDocIdArrayAllocator(logSearcherThreadPool);
      this.logSearcherThreadPool = logSearcherThreadPool;
      PIQLQuery transformed = aligned.transformed;
      // Names and buckets are kept at matching indexes, which processMessage relies on when it
      // builds group tuples.
      List<String> groupByFields = new ArrayList<>(transformed.groupByClause.fields.length);
      List<GroupBuckets> groupBuckets = new ArrayList<>(transformed.groupByClause.fields.length);
      for (GroupByExpr.GroupField groupField : transformed.groupByClause.fields) {
         groupByFields.add(groupField.field);
         groupBuckets.add(new GroupBuckets(groupField));
      }
      // Total live documents in the index; used as the denominator for progress.
      this.numDocs = searcher.getIndexReader().numDocs();
      // Starts with one party for the collector itself; each submitted task adds one more.
      Phaser phaser = new Phaser(1);
      queryInfo = new FacetlessQueryInfo(aligned, messageLoader, new StoreFieldLoader(searcher), messageContentChecker, groupByFields, groupBuckets, phaser, requestToken, partialResultManager, pushPartialResultPeriod);
      this.priority = priority;
   }

   /**
    * Synchronized lazy creation, so the pool's size comes from the thread target of the first
    * collector that runs it.
    */
   private static synchronized void initDocIdArrayAllocator(LogSearcherThreadPool logSearcherThreadPool) {
      if (docIdArrayAllocator == null) {
         docIdArrayAllocator = new ArraysPool(DEFAULT_MSG_BUFFER_SIZE, logSearcherThreadPool.getRunningThreadTarget());
      }
   }

   /**
    * Returns true to Lucene; ids are buffered and handled by tasks, and nothing here relies on
    * them arriving in order.
    */
   public boolean acceptsDocsOutOfOrder() {
      return true;
   }

   /**
    * Adds the number of doc positions between the last submit point and nextDoc. Example: a first
    * submit at doc 4999 adds 5000. A later submit at doc 8999 adds 9000-4999-1 = 4000. Closing a
    * 12000-doc segment adds 12000-8999-1 = 3000, for 12000 in total.
    */
   private void recalculateScannedDocs(int nextDoc){
      if (submitDocInSegment < 0) {
         scannedDocsInBatch+= nextDoc;
      }
      else {
         scannedDocsInBatch += nextDoc - submitDocInSegment - 1;
      }
   }

   public void collect(int doc) throws IOException {
      if (hasBeenCancelled) {
         return;
      }

      if (currentDocIdBuffer == null) {
         // The task that receives this array frees it back to the pool.
         currentDocIdBuffer = docIdArrayAllocator.allocateIntArray();
         currentDocIdBufferIdx = 0;
      }
      currentDocIdBuffer[currentDocIdBufferIdx] = docBase + doc;
      currentDocIdBufferIdx++;

      if (currentDocIdBufferIdx == DEFAULT_MSG_BUFFER_SIZE) {
         // Passing doc+1 counts the submitting document itself.
         recalculateScannedDocs(doc+1);
         // The buffer now belongs to the task, so the collector drops its reference and starts a
         // new one on the next collect.
         submitTask(currentDocIdBuffer, currentDocIdBufferIdx, scannedDocsInBatch);
         currentDocIdBuffer = null;
         currentDocIdBufferIdx = 0;
         scannedDocsInBatch = 0;
         // The next count in this segment starts after this doc.
         submitDocInSegment = doc;
      }
   }

   /**
    * Before switching, this closes out the previous segment's scanned count. On the first call
    * segmentNumDocs is 0 and submitDocInSegment is -1, so it adds 0.
    */
   public void setNextReader(AtomicReaderContext context) throws IOException {
      recalculateScannedDocs(segmentNumDocs);
      docBase = context.docBase;
      segmentNumDocs = context.reader().numDocs();
      submitDocInSegment = -1;
   }

   public void setScorer(Scorer scorer) throws IOException { }

   /**
    * Returns the final map and error count, or null when already finished or cancelled.
    */
   public Pair<TAggregationStatusMap, Integer> finish() {
      if (hasFinished.getAndSet(true)) {
         return null;
      }
      try {
         // The pool's blocked and unblocked calls bracket the wait, and the finally block always
         // pairs them.
         this.logSearcherThreadPool.blocked();
         recalculateScannedDocs(segmentNumDocs);
         // Submits the leftover buffer together with the tail count of the last segment; nDocs
         // limits the task to the filled part.
         submitTask(currentDocIdBuffer, currentDocIdBufferIdx, scannedDocsInBatch);
         // The phase is captured before the collector deregisters its party. Deregistering lets
         // the phase advance once every task has deregistered too.
         int phase = queryInfo.phaser.getPhase();
         queryInfo.phaser.arriveAndDeregister();
         while (!hasBeenCancelled) {
            try {
               // Waits until every submitted task has called arriveAndDeregister.
               queryInfo.phaser.awaitAdvanceInterruptibly(phase);
               // Flushes whatever the incremental map still holds since the last periodic push.
               queryInfo.pushResult();
               return new Pair<>(queryInfo.finalAggregationMap, queryInfo.errors);
            } catch (InterruptedException e) {
               // When the interrupt comes from cancellation, the loop stops and returns null; any
               // other interrupt is logged and the wait is repeated.
               if (hasBeenCancelled
                     || LogSearchWorkerCancellationManager.getInstance().isCancelled(queryInfo.requestToken)) {
                  logger.info("FacetlessCollector stopped collecting due to cancellation token " + queryInfo.requestToken);
                  hasBeenCancelled = true;
                  break;
               } else {
                  logger.error("FacetlessCollector stopped collecting due to unexpected interruption " + "token" +
                                     queryInfo.requestToken, e);
               }
            }
         }
         return null;
      } finally {
         this.logSearcherThreadPool.unblocked();
         // Terminates the phaser on every exit path, including cancellation, so any thread still
         // waiting on it is released.
         queryInfo.phaser.forceTermination();
      }
   }

   private void submitTask(int docIds[], int nDocs, int scannedDocs) {
      // Once the bucket is known to be invalid, further buffers are dropped without a task.
      if (isBucketInvalid.get()) {
         return;
      }

      // On cancellation, this buffer is not submitted and the flag makes collect ignore later
      // documents.
      if (hasBeenCancelled || LogSearchWorkerCancellationManager.getInstance().isCancelled(queryInfo.requestToken)) {
         logger.info("FacetlessCollector stopped collecting due to cancellation token " + queryInfo.requestToken);
         hasBeenCancelled = true;
      } else {
         // Uses the priority of the pool task currently running, if any, and otherwise the
         // priority given to the constructor.
         QueryPriority prio = logSearcherThreadPool.getCurrentTaskPriority();
         if (prio == null) {
            prio = new QueryPriority(this.priority);
         }
         CandidateProcessTask task = new CandidateProcessTask(prio,
                                                              logSearcherThreadPool.nextSubQueryId(),
                                                              queryInfo, docIds, nDocs, scannedDocs, isBucketInvalid);
         // Registration happens before submission so the phase cannot advance before this task is
         // counted.
         queryInfo.phaser.register();
         logSearcherThreadPool.submit(task);
      }
   }

   /**
    * The field list follows the key order of fieldFunctions. Status i in each group therefore
    * matches aggregatorsList entry i built by constructAggregators.
    */
   private static TAggregationStatusMap newEmptyAggregationStatusMap(PIQLQuery piql, TinyMap<String, AggregationFunctions> fieldFunctions) {
      TAggregationStatusMap map = new TAggregationStatusMap();
      map.setGroupMap(BoundedAggregationMap.newInstance(piql));
      List<FieldAggregators> aggregatorsList = constructAggregators(fieldFunctions);
      for (FieldAggregators aggr : aggregatorsList) {
         map.addToFields(aggr.field);
      }
      return map;
   }

   private static class FieldAggregators {
      final String field;
      /**
       * Bit set of enabled functions, copied into each new group status for this field.
       */
      final byte enabledFunctions;
      final List<FacetlessAggregator> aggregators;

      FieldAggregators(String field, byte enabledFunctions, List<FacetlessAggregator> aggregators) {
         this.field = field;
         this.enabledFunctions = enabledFunctions;
         this.aggregators = aggregators;
      }
   }

   /**
    * Handles one buffer of document ids on a pool thread and merges its private result into the
    * shared maps.
    */
   private static class CandidateProcessTask extends PriorityTask implements Callable<Integer> {
      private final int[] docIds;
      private final int nDocs;
      private final int scannedDocs;
      private final FacetlessQueryInfo queryInfo;
      private final AtomicBoolean isBucketInvalid;
      /**
       * Field names from the select clause, with a null field recorded as "text". A message adds
       * to a group only if one of these has a value.
       */
      private final Set<String> selectFields;

      CandidateProcessTask(QueryPriority priority,
                           int subId,
                           FacetlessQueryInfo queryInfo,
                           int[] docIds, int nDocs, int scannedDocs,
                           AtomicBoolean isBucketInvalid) {
         super(queryInfo.requestToken, subId, priority, true);
         this.queryInfo = queryInfo;
         this.docIds = docIds;
         this.nDocs = nDocs;
         this.scannedDocs = scannedDocs;
         this.isBucketInvalid = isBucketInvalid;
         this.selectFields = new TinySet<>();
         for (SelectItem s : queryInfo.aligned.transformed.selectClause.items) {
            String f = ((SelectFieldItem) s).field;
            this.selectFields.add(f == null ? "text" : f);
         }
      }

      @Override
      public Integer call() throws Exception {
         try {
            return processTask();
         } finally {
            queryInfo.phaser.arriveAndDeregister(); // remove itself from phaser
         }
      }

      @Override
      public boolean isCancelled() {
         return LogSearchWorkerCancellationManager.getInstance().isCancelled(this.getToken());
      }

      /**
       * Returns the number of documents processed, or 0 when skipped, cancelled or stopped by an
       * invalid bucket. Results build in a local map without locking and merge once at the end.
       */
      private Integer processTask() throws IOException {
         try {
            if (!isBucketInvalid.get() && !isCancelled()) {
               TAggregationStatusMap aggrStatusMap = newEmptyAggregationStatusMap(queryInfo.aligned.transformed, queryInfo.fieldFunctions);
               List<FieldAggregators> aggrList = constructAggregators(queryInfo.fieldFunctions);
               for (int i = 0; i < this.nDocs; ++i) {
                  try {
                     queryInfo.storeFieldLoader.loadMsgId(docIds[i], (segment, offset) -> processSegmentMessage(segment, offset, aggrList, aggrStatusMap));
                  } catch (InvalidBucketException e) {
                     // Only the first task to see an invalid bucket logs and records the error.
                     // Every such task returns without merging its partial result.
                     if (!isBucketInvalid.getAndSet(true)) {
                        logger.info("Failed to load messages; stop searching on the bucket: " + e.getMessage());
                        queryInfo.setError(ErrorCode.IO_ERROR, e);
                     }
                     return 0;
                  } catch (IOException e) {
                     logger.error("Exception while loading message from repository, token=" + queryInfo.requestToken, e);
                     queryInfo.setError(ErrorCode.IO_ERROR, e);
                  }
                  if (i % CHECK_CANCEL_INTERVAL == 0) {
                     if (isCancelled()) {
                        return 0;
                     }
                  }
               }
               queryInfo.mergeResult(aggrStatusMap, scannedDocs);
               return nDocs;
            }
         } finally {
            // The id buffer returns to the shared pool on every path.
            docIdArrayAllocator.free(docIds);
         }
         return 0;
      }

      private boolean processSegmentMessage(long segment, int offset, List<FieldAggregators> aggrList,
                                            TAggregationStatusMap aggrStatusMap) throws IOException {
         MessageLoader loader = queryInfo.messageLoader;
         // Borrows a decompressed segment, which may be null; the message loader receives it
         // either way.
         RepositoryReader.DecompressedSegment s = loader.getRepoReader().tryGetDecompressedSegmentInMain(loader.getBucketId(),
                                                                                                         segment, true);
         try {
            queryInfo.messageLoader.loadWithLowerFieldNamesFromSegment(s, segment, offset,
                                                                       message -> (processMessage(message, segment, offset, aggrStatusMap, aggrList)));
         } finally {
            // Only a segment that was actually borrowed is returned to the pool.
            if (s != null) {
               RepositoryReader.returnDecompressedSegmentToPool(s, BORROW_ID);
            }
         }
         return true;
      }

      /**
       * The return value tells the loader whether to continue. It is false only when a regex
       * timeout happens after the query was cancelled.
       */
      protected boolean processMessage(LogMessage msg, long segment, int msgId, TAggregationStatusMap aggregationMap,
                                       List<FieldAggregators> aggregatorsList) {
         // The cast requires running on a LogSearcherThread, whose cleared per-thread map receives
         // regex-extracted fields.
         Map<String, MessageField> fieldMapBuffer = ((LogSearcherThread)Thread.currentThread()).getClearedFieldMapBuffer();
         if (queryInfo.messageContentChecker != null) {
            try {
               // A false result means the message does not match, so it is skipped but scanning
               // continues.
               if (!queryInfo.messageContentChecker.extractRegexFieldsContent(msg, fieldMapBuffer)) {
                  return true;
               }
            } catch (TimeoutException e) {
               logger.warn("Timed out while matching regex, token=" + queryInfo.requestToken);
               queryInfo.setError(ErrorCode.REGEX_TIMEOUT, e);
               return !isCancelled();
            }
         }
         TFieldTuple tuple = new TFieldTuple();
         // Any missing group-by value or value outside the buckets makes the whole message
         // skipped.
         for (int i = 0; i < queryInfo.groupByFields.size(); ++i) {
            String value = getFieldValue(msg, queryInfo.groupByFields.get(i), fieldMapBuffer);
            if (value == null) {
               return true;
            }
            value = queryInfo.groupBuckets.get(i).getBucketStartValue(value);
            if (value == null) {
               return true;
            }
            if ("timestamp".equals(queryInfo.groupByFields.get(i))) {
               // Timestamp bucket starts are rounded to a whole number, for example "1500.6"
               // becomes "1501".
               value = String.valueOf(Math.round(Double.parseDouble(value)));
            } else {
               // Other group values are lowercased, so groups differing only in case merge.
               value = value.toLowerCase();
            }
            tuple.addToValues(value);
         }

         TFieldAggregationStatuses statuses = aggregationMap.getGroupMap().get(tuple);
         boolean newGroup = false;
         // A new group gets one status per aggregated field, in aggregatorsList order, with zero
         // count and sums and NaN min and max.
         if (statuses == null) {
            statuses = new TFieldAggregationStatuses();
            statuses.setStatuses(new ArrayList<>(aggregatorsList.size()));
            for (FieldAggregators aggr : aggregatorsList) {
               TFieldAggregationStatus status = new TFieldAggregationStatus();
               status.setEnabledFields(aggr.enabledFunctions)
                     .setCount(0)
                     .setSum(0.0)
                     .setSqSum(0.0)
                     .setMin(Double.NaN)
                     .setMax(Double.NaN);
               statuses.getStatuses().add(status);
            }
            newGroup = true;
         }
         // Values are indexed like the map's field list; fields with no aggregators stay null.
         final String[] values = new String[aggregationMap.getFieldsSize()];
         boolean allNull = true;
         for (int i = 0; i < aggregationMap.getFieldsSize(); ++i) {
            if (!aggregatorsList.get(i).aggregators.isEmpty()) {
               String fieldName = aggregationMap.getFields().get(i);
               values[i] = getFieldValue(msg, fieldName, fieldMapBuffer);
               // allNull stays true unless some select-clause field has a value. Such a message
               // adds nothing, and a new group is not stored.
               if (values[i] != null && this.selectFields.contains(aggregatorsList.get(i).field)) {
                  allNull = false;
               }
            }
         }
         if (!allNull) {
            for (int i = 0; i < aggregationMap.getFieldsSize(); ++i) {
               if (values[i] != null) {
                  // Aggregators on "text" receive a message id built from segment, offset, bucket
                  // and timestamp instead of the value; getFieldValue returns "" for text, so it
                  // is never null.
                  boolean sansField = aggregatorsList.get(i).field.equals("text");
                  for (FacetlessAggregator aggregator : aggregatorsList.get(i).aggregators) {
                     if (sansField) {
                        MessageIdTimestamp mid = new MessageIdTimestamp();
                        mid.setMsgId(msgId);
                        mid.setSegOffset(segment);
                        mid.setBucketId(queryInfo.messageLoader.bucketId);
                        mid.setTimestamp(msg.getTimestamp());
                        aggregator.aggregate(statuses.getStatuses().get(i), mid);
                     } else {
                        aggregator.aggregate(statuses.getStatuses().get(i), values[i]);
                     }
                  }
               }
            }
            // A group is added only after it has received data, so empty groups never appear in
            // the map.
            if (newGroup) {
               aggregationMap.getGroupMap().put(tuple, statuses);
            }
         }
         return true;
      }

      /**
       * Looks first in the regex-extracted fields, then handles timestamp and text specially, then
       * falls back to the message's parsed fields. It returns null when the field is absent.
       */
      private String getFieldValue(LogMessage msg, String fieldName, Map<String, MessageField> fieldMapBuffer) {
         MessageField field = fieldMapBuffer.get(fieldName);
         if (field != null) {
            String value = field.getContent();
            if (value != null) {
               return value;
            }
         }
         if ("timestamp".equals(fieldName)) {
            return String.valueOf(msg.timestamp);
         }
         if ("text".equals(fieldName)) {
            return "";
         }
         if (msg.getFields() == null) {
            return null;
         }
         LogField logField = msg.getFields().get(fieldName);
         if (logField == null) {
            return null;
         }
         return logField.getValue();
      }
   }

   /**
    * Builds one entry per key, in the map's key order, with aggregators in the order of
    * enabledBits. Any bit not listed throws UnsupportedOperationException.
    */
   private static List<FieldAggregators> constructAggregators(TinyMap<String, AggregationFunctions> fieldFunctions) {
      List<String> fields = new ArrayList<>(fieldFunctions.keySet());
      List<FieldAggregators> aggregatorsList = new ArrayList<>(fields.size());
      for (int i = 0; i < fields.size(); ++i) {
         String fieldName = fields.get(i);
         AggregationFunctions functions = fieldFunctions.get(fieldName);
         List<FacetlessAggregator> aggregators = new ArrayList<>();
         for (EnabledFieldBit aggrBit : functions.enabledBits()) {
            switch (aggrBit) {
               case SAMPLE:
                  aggregators.add(new SampleAggregator()); break;
               case COUNT:
                  aggregators.add(new CountAggregator()); break;
               case SUM:
                  aggregators.add(new SumAggregator()); break;
               case SQ_SUM:
                  aggregators.add(new SqSumAggregator()); break;
               case MAX_FIELD:
                  aggregators.add(new MaxAggregator()); break;
               case MIN_FIELD:
                  aggregators.add(new MinAggregator()); break;
               case FIELD_SET:
                  aggregators.add(new FieldSetAggregator()); break;
               default:
                  throw new UnsupportedOperationException("Aggregate bit " + aggrBit + " is not supported.");
            }
         }
         aggregatorsList.add(new FieldAggregators(fieldName, AggregationFunctions.constructEnabledFieldBits(functions),
                                                  aggregators));
      }
      return aggregatorsList;
   }
}
