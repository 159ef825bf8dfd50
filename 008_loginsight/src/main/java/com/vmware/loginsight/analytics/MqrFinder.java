/*
 * Finds up to topK regex-matching messages in one index bucket by running candidate-window search
 * passes until enough matches are kept or the candidates run out. Each pass of find runs a
 * timestamp-ordered collector over the candidate query, resuming after the last ScoreDoc of the
 * previous pass. processRegexIteration then splits that window across ProcessTask jobs on the
 * shared thread pool; each job loads a candidate's message, runs the regex check and builds a
 * result entry. After every pass the matches are appended and reported, with a progress estimate,
 * to the partial result manager, and adjustIterationParams sizes the next window from the observed
 * match rate. IterationState carries the window bounds, resume point, scan count and error total
 * between these steps.
 */
package com.vmware.loginsight.analytics;

import com.google.common.base.Optional;
import com.vmware.loginsight.analytics.alias.AliasQueryMutator;
import com.vmware.loginsight.analytics.scheduler.LogSearcherThreadPool;
import com.vmware.loginsight.analytics.scheduler.PriorityTask;
import com.vmware.loginsight.analytics.scheduler.QueryPriority;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.Range;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogMessageUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.DisjunctiveNormalForm;
import com.vmware.loginsight.repository.RepositoryReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * 
 * Strategy for loading and filling in candidates:
 * 
 * 1. Fill up candidate array with N.
 * 2. For every one of N candidate, run a "parallel" scoring & collecting.
 * 3. If intermediate results are less then topK
 *    - Improve topK based on selectivity of intermediate results
 *    - increase candidate array
 *    - scan 2. for new candidate (try not to double-scoring previously scanned
 *      candidates)
 * 
 */
public class MqrFinder extends MessagesFinder {
  
  private static final Logger logger = CustomLogger.getLogger(MqrFinder.class);

  /**
   * Borrower tag passed when a decompressed segment is returned to the repository pool.
   */
  private static String BORROW_ID = MqrFinder.class.getSimpleName();

  /**
   * The minimum number of index candidates handled by one processing task.
   */
  private static final int MIN_CANDIDATES_PER_THREAD = 1000;

  /**
   * How often (in candidates) a processing task checks whether the query has
   * been cancelled.
   */
  private static final int CHECK_CANCEL_PAUSE_FREQ = 200;

  /**
   * The minimum limit for the maximum number of regex index candidates to
   * collect per iteration. This number is used as a lower limit to never set
   * smaller numbers for {@link #maxCandidatesToCollectPerIteration} when the
   * configured regex candidate collection memory limit is too low.
   */
  private static final int MIN_MAX_CANDIDATES_TO_COLLECT_PER_ITERATION = 200_000;

  /**
   * The maximum number of regex index candidates to collect per iteration,
   * computed based on the configured regex candidate collection memory limit.
   */
  private static int maxCandidatesToCollectPerIteration = MIN_MAX_CANDIDATES_TO_COLLECT_PER_ITERATION;

  private final AliasQueryMutator aliasQueryMutator;
  private final LogSearcherThreadPool logSearcherThreadPool;
  protected final MessageLoader messageLoader;
  protected final MessageContentChecker contentChecker;
  protected final PartialQueryResultManager partialResultManager;
  /**
   * Fallback query priority, used only when the thread pool reports no priority for the current
   * task.
   */
  protected int priority = 0;
  /**
   * Last progress estimate sent to the partial result manager; each update reports only the
   * difference from it, so the reported deltas add up to the latest estimate.
   */
  private double progress = 0.0;
  
  public MqrFinder(LogSearcherThreadPool logSearcherThreadPool, RepositoryReader repoReader, IndexSearcher searcher, 
                   BucketId bucketId, IndexBucketValidator bucketValidator, AliasQueryMutator aliasQueryMutator,
                   Query candidateQuery, DisjunctiveNormalForm.MessageItemExprNormalForm exprNormalForm, 
                   Optional<OrderDirection> orderDirection, String requestToken, 
                   PartialQueryResultManager mgr, int priority) {
    super(searcher, bucketId, candidateQuery, orderDirection, requestToken);
    this.logSearcherThreadPool = logSearcherThreadPool;
    messageLoader = new MessageLoader(repoReader, bucketId, bucketValidator, aliasQueryMutator);
    contentChecker = new MessageContentChecker(exprNormalForm);
    partialResultManager = mgr;
    this.priority = priority;
    this.aliasQueryMutator = aliasQueryMutator;
  }

  /**
   * Sets the static window cap shared by all instances. For 64 MiB (67,108,864 bytes): 67,108,864
   * / 56 = 1,198,372, truncated to 1,198 thousands, giving 1,198,000, which exceeds the 200,000
   * floor and is used; 8 MiB gives 149,000 and falls back to 200,000. The cast to int assumes the
   * quotient fits in an int.
   */
  public static void configure(long memoryForCandidateCollectionPerRegexQuery) {

    // 56 bytes per candidate, rounded down to a multiple of 1000
    int n = (int) (memoryForCandidateCollectionPerRegexQuery
        / 56L / 1000L
        * 1000L);
    if (n > MIN_MAX_CANDIDATES_TO_COLLECT_PER_ITERATION) {
      maxCandidatesToCollectPerIteration = n;
    } else {
      maxCandidatesToCollectPerIteration = MIN_MAX_CANDIDATES_TO_COLLECT_PER_ITERATION; 
    }
    logger.info("Configured max candidates to collect per iteration to be " + maxCandidatesToCollectPerIteration);
    
  }
  
  /**
   * Runs search passes until topK matches are kept, the query is cancelled, or a pass shows the
   * candidates are exhausted. Returns an empty result with zero hits if the token is cancelled
   * when the loop ends, and flags REGEX_TIMEOUT if any candidate timed out or hit an IO error.
   */
  @Override
  public SearchResults find(int topK) throws IOException {
    List<MessageIdTimestamp> msgs = new ArrayList<>(topK);
    int maxDoc = searcher.getIndexReader().maxDoc();
    IterationState currentIterationState = new IterationState();
    // Caps the match target at the index's document count, e.g. topK 1000 with maxDoc 300 makes
    // both 300; the first window then asks the collector for that many candidates.
    if (topK < maxDoc) {
      currentIterationState.topK = topK;
    } else {
      currentIterationState.topK = maxDoc;
      topK = maxDoc;
    }

    // The loop ends only through a break: on cancellation, or when processRegexIteration reports
    // that enough matches are kept or the window was not filled.
    while (msgs.size() < topK) {
      if (LogSearchWorkerCancellationManager.getInstance().isCancelled(requestToken)) {
        logger.info("Stopped collecting regex message as query (token " + requestToken + ") has been cancelled." );
        currentIterationState.cancelled = true;
        break;
      }
      TimestampBasedCollector collector;
      // Descending order uses the most-recent collector and any other value the least-recent one;
      // both start from lastScoreDoc and collect topK - start candidates, the size of the current
      // window.
      if (timestampSort == OrderDirection.DESC) {
        collector = new MostRecentTimeCollector(
            currentIterationState.lastScoreDoc, currentIterationState.topK - currentIterationState.start, requestToken);
      } else {
        collector = new LeastRecentTimeCollector(
            currentIterationState.lastScoreDoc, currentIterationState.topK - currentIterationState.start, requestToken);
      }
      try {
        searcher.search(candidateQuery, collector);
      } catch (QueryCancelledRuntimeException e) {
        logger.warn("Stopped collecting messages as query (token " + requestToken + ") has been cancelled." );
        currentIterationState.cancelled = true;
        break;
      } finally {
        // finish runs even when the search is cancelled, and before topDocs is read.
        collector.finish();
      }

      // A true return ends the loop; otherwise the next window is sized before the next pass.
      if (processRegexIteration(collector.topDocs(), collector.getTotalHits(), topK, msgs, currentIterationState)) {
        break;
      }

      adjustIterationParams(topK, msgs, currentIterationState);
    }

    MessageSearchResults results = new MessageSearchResults();
    // We don't collect matching terms
    results.setMatchingTerms(new TinySet());
    // Cancellation is checked again, so a cancel that arrives during the last pass also discards
    // the kept matches from the returned result.
    if (!LogSearchWorkerCancellationManager.getInstance().isCancelled(requestToken)) {
      List<MessageIdTimestamp> collected = msgs;
      // Total hits counts every match kept, which never exceeds topK.
      results.setTotalHits(msgs.size());
      // Reduce the return message size
      collected = sliceResults(msgs, topK);
      results.setMsgIds(collected);
    } else {
      results.setMsgIds(new ArrayList<>(0));
      results.setTotalHits(0L);
    }

    SearchResults searchResults = new SearchResults();
    searchResults.setMessageResults(results);
    if (currentIterationState.errors > 0) {
      ErrorUtils.addError(searchResults, ErrorCode.REGEX_TIMEOUT, "some candidates have timed out or failed with IO error");
    }
    // Sends a final update with no new messages and progress 1.0, so the reported progress deltas
    // total 1.0; this also runs after cancellation.
    updateWithIterationResult(msgs, new ArrayList<>(), topK, 1.0);
    return searchResults;
  }
  
  /**
   * Mutable state carried across the passes of one find call. topK and start bound the current
   * candidate window in collector order, matches is the kept-match count when the window was set,
   * scanTo sums the candidates handed to tasks, errors sums the failures reported by tasks, and
   * lastScoreDoc is handed to the next collector.
   */
  protected static class IterationState {
    int candidates;
    int topK;
    int start;
    int matches;
    ScoreDoc lastScoreDoc;
    boolean cancelled;
    int scanTo;
    int errors;
  }
  
  /**
   * Checks the candidates from index from (inclusive) to index to (exclusive) of one pass's
   * TopDocs and returns its matches with its error count. Each task stops collecting once it alone
   * holds matchesNeeded matches, so several tasks together can return more than needed;
   * updateWithIterationResult trims the excess.
   */
  private class ProcessTask extends PriorityTask implements Callable<Pair<List<MessageIdTimestamp>, Integer>> {
    
    final TopDocs topDocs;
    final int from;
    final int to;
    final int matchesNeeded;
    final AtomicInteger errors;
    
    ProcessTask(QueryPriority priority, String token, int subId, TopDocs topDocs, int from, int to, int matchesNeeded) {
      super(token, subId, priority, true);
      this.topDocs = topDocs;
      this.from = from;
      this.to = to;
      this.matchesNeeded = matchesNeeded;
      this.errors = new AtomicInteger(0);
    }

    @Override
    public Pair<List<MessageIdTimestamp>, Integer> call() throws Exception {
      List<MessageIdTimestamp> result = new ArrayList<>();
      // One map is reused for every candidate of this task; collectRegexMatches clears it before
      // each check.
      Map<String, MessageField> fieldMap = new TinyMap();
      for (int i = from; i < to; i++ ) {
        // The check runs at indexes that are multiples of 200, not every 200 candidates counted
        // from 'from'; a task over 1000..1999 checks at 1000, 1200 and so on. On cancellation the
        // matches found so far are returned.
        if (i % CHECK_CANCEL_PAUSE_FREQ == 0 && isCancelled()) {
          return new Pair<>(result, errors.get());
        }
        ScoreDoc doc = topDocs.scoreDocs[i];
        try {
          storeFieldLoader.loadMsgId(
              doc.doc, (segment, offset) -> collectSegmentMatch(segment, offset, fieldMap, doc, result));
        } catch (IOException e) {
          logger.error("Exception trying to read message from repository, (token " + requestToken + ")", e);
          ErrorUtils.markError(partialResultManager, requestToken, ErrorCode.IO_ERROR, e);
          errors.incrementAndGet();
        }
      }
      return new Pair<>(result, errors.get());
    }
    
    /**
     * Borrows the decompressed segment, lets the message loader pass the message at the offset to
     * collectRegexMatches, and hands the segment back to the pool in finally so it is released
     * even when loading throws. The null check covers a null segment from
     * tryGetDecompressedSegmentInMain. Always returns true.
     */
    private boolean collectSegmentMatch(long segment, int offset, Map<String, MessageField> fieldMap, ScoreDoc doc, List<MessageIdTimestamp> result) throws IOException {
      RepositoryReader.DecompressedSegment s = messageLoader.getRepoReader().tryGetDecompressedSegmentInMain(messageLoader.getBucketId(), segment, true);
      try {
        messageLoader.loadWithLowerFieldNamesFromSegment(s, segment, offset, message-> collectRegexMatches(message, segment, offset, fieldMap, doc, result));
      } finally {
        if (s != null) {
          RepositoryReader.returnDecompressedSegmentToPool(s, BORROW_ID);
        }
      }

      return true;
    }
    
    /**
     * Returns false to the loader once matchesNeeded matches are held, or when a regex timeout
     * coincides with cancellation; a timeout without cancellation counts as an error and leaves
     * the message unmatched.
     */
    private boolean collectRegexMatches(LogMessage message, long segment, int offset, Map<String, MessageField> fieldMap, ScoreDoc doc, List<MessageIdTimestamp> result) {
      boolean match = false;
      fieldMap.clear();
      try {
        match = contentChecker.extractRegexFieldsContent(message, fieldMap);
      } catch (TimeoutException e) {
        logger.warn("Timed out while matching regex, (token " + requestToken + ")");
        errors.incrementAndGet();
        ErrorUtils.markError(partialResultManager, requestToken, ErrorCode.REGEX_TIMEOUT, e);
        if (LogSearchWorkerCancellationManager.getInstance().isCancelled(requestToken)) {
          return false;
        }
      }

      if (match) {
        // Extracted regex fields are attached to a copy of the message. With an alias mutator,
        // each field can also be rewritten into alias log fields, which are merged into the copy's
        // fields.
        if (!fieldMap.isEmpty()) {
          // copy the message so as not to trample the ones passed in from caller
          message = LogMessageUtility.shallowCopy(message);

          List<MessageField> regexFields = new ArrayList<>();
          Map<String, LogField> aliasFields = new HashMap<>();

          for (Map.Entry<String, MessageField> entry : fieldMap.entrySet()) {
            regexFields.add(entry.getValue());
            if (aliasQueryMutator != null) {
              aliasQueryMutator.rewriteLogField(aliasFields, entry);
            }
          }

          message.setRegexFields(regexFields);
          message.getFields().putAll(aliasFields);
        }

        MessageIdTimestamp m = new MessageIdTimestamp();
        m.setBucketId(bucketId);
        m.setSegOffset(segment);
        m.setMsgId(offset);
        m.setMsgContent(message);
        // The cast relies on the collectors producing TimestampDoc score docs; the segment becomes
        // segOffset and the offset becomes the message id.
        m.setTimestamp(((TimestampBasedCollector.TimestampDoc)doc).getTimestamp());
        result.add(m);
        if (result.size() >= matchesNeeded) {
          return false;
        }
      }
      return true;
    }

    @Override
    public boolean isCancelled() {
      return LogSearchWorkerCancellationManager.getInstance().isCancelled(getToken());
    }
    
  }
  
  /**
   * Splits the pass's candidates across tasks, waits for all of them, appends the matches and
   * reports progress. Returns false, to continue, only when matches are still short and the
   * collector filled the whole window (scoreDocs length at least topK - start); a shorter list
   * means there are no more candidates, e.g. 150 returned for a window of 200 ends the search.
   */
  protected boolean processRegexIteration(TopDocs topDocs, int totalCandidates, int topK, List<MessageIdTimestamp> msgs, IterationState currentIterationState) throws IOException {

    currentIterationState.candidates = topDocs.totalHits;
    if (topDocs.scoreDocs.length > 0) {
      currentIterationState.lastScoreDoc = topDocs.scoreDocs[topDocs.scoreDocs.length - 1];
    }
    
    // One task per full 1000 candidates, with at least one: 4,500 candidates give 4 tasks and 500
    // give 1.
    int nTasks = Math.max(1, topDocs.scoreDocs.length / MIN_CANDIDATES_PER_THREAD);
    
    List<Future<Pair<List<MessageIdTimestamp>, Integer>>> futures = new ArrayList<>(nTasks);
    // splitRange takes inclusive bounds, so each task gets r.end + 1 as its exclusive end.
    List<Range> ranges = CollectionUtils.splitRange(new Range(0, topDocs.scoreDocs.length - 1), nTasks);
    // Tasks inherit the calling task's priority when the pool has one.
    QueryPriority prio = logSearcherThreadPool.getCurrentTaskPriority();
    if (prio == null) {
      prio = new QueryPriority(priority);
    }
    for (Range r : ranges) {
      futures.add(
          logSearcherThreadPool.submit(
            new ProcessTask(prio, requestToken, logSearcherThreadPool.nextSubQueryId(), topDocs, r.start, r.end + 1, topK - msgs.size())));
    }
    // This is counted before the tasks finish, so scanTo includes candidates from tasks that stop
    // early or fail.
    currentIterationState.scanTo += topDocs.scoreDocs.length;
    List<MessageIdTimestamp> iterationResult = new ArrayList<>();
    try {
      // blocked and unblocked bracket the wait on the futures, and finally makes sure unblocked
      // runs even if a get throws something unchecked.
      logSearcherThreadPool.blocked();
      for (Future<Pair<List<MessageIdTimestamp>, Integer>> future : futures) {
        try {
          // Futures are read in submission order, so iterationResult joins the ranges in candidate
          // index order. An interrupted or failed task is marked on the partial result manager and
          // adds neither matches nor errors to the state.
          Pair<List<MessageIdTimestamp>, Integer> r = future.get();
          if (r.getFirst() != null) {
            iterationResult.addAll(r.getFirst());
          }
          currentIterationState.errors += r.getSecond();
        } catch (InterruptedException e) {
          ErrorUtils.markError(partialResultManager, requestToken, ErrorCode.REGEX_TIMEOUT, e);
          logger.error("Failed to collect messages for query (token " + requestToken + ")", e);
        } catch (ExecutionException e) {
          ErrorUtils.markError(partialResultManager, requestToken, ErrorCode.IO_ERROR, e);
          logger.error("Failed to collect messages for query (token " + requestToken + ")", e);
        }
      }
    } finally {
      logSearcherThreadPool.unblocked();
    }
    
    
    // Progress counts the kept matches plus all new ones, before trimming to topK.
    double p = estimateProgress(totalCandidates, currentIterationState.scanTo, msgs.size() + iterationResult.size(), topK);

    updateWithIterationResult(msgs, iterationResult, topK, p);
    if (msgs.size() < topK && topDocs.scoreDocs.length >= currentIterationState.topK - currentIterationState.start) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Sizes the next window from this pass's match rate. With topK 100, a 100-candidate window that
   * added 25 matches gives a rate of 0.25; the 75 still needed call for 75 / 0.25 + 1 = 301
   * candidates, capped at twice the window, 200, so the next window covers candidates 100 to 300.
   * A rate-based size below topK is raised to topK, and a pass with no new matches doubles the
   * window.
   */
  private void adjustIterationParams(int topK, List<MessageIdTimestamp> msgs, IterationState current) {
    int found = msgs.size() - current.matches;
    int needMoreCandidates;
    if (found == 0) {
      //  Last iteration obtained 0 new matches, double the size of the next iteration
      needMoreCandidates = (current.topK - current.start) * 2;
    } else {
      double foundPerCandidate = ((double)found) / ((double)(current.topK - (current.start)));
      needMoreCandidates = (int) ((topK - msgs.size()) / foundPerCandidate) + 1;
      if (needMoreCandidates < topK) {
        needMoreCandidates = topK;
      } else {
        //  at most double
        needMoreCandidates = Math.min(needMoreCandidates, (current.topK - current.start) * 2);
      }
    }
    current.start = current.topK;
    // The configured cap applies after the doubling and topK rules, so it can shrink a window
    // below topK.
    needMoreCandidates = Math.min(needMoreCandidates, maxCandidatesToCollectPerIteration);
    current.topK += needMoreCandidates;
    // Baseline for counting the next pass's new matches.
    current.matches = msgs.size();
  }

  /**
   * Appends only as many of the iteration's matches as fit below topK and reports only those, together with the
   * progress gained since the last update.
   */
  private void updateWithIterationResult(List<MessageIdTimestamp> finalResults, List<MessageIdTimestamp> iterationResult, int topK, double estimateProgress) {
    // The slice keeps only the first topK - finalResults.size() entries of the iteration list, so
    // finalResults never grows past topK.
    if (!iterationResult.isEmpty()) {
      iterationResult = sliceResults(iterationResult, topK - finalResults.size());
      fillInBucketId(iterationResult);
      finalResults.addAll(iterationResult);
    }
    MessageSearchResults results = new MessageSearchResults()
        .setMatchingTerms(new TinySet())
        .setTotalHits(iterationResult.size())
        .setMsgIds(iterationResult);
    partialResultManager.updateResult(requestToken,
        new SearchResults().setMessageResults(results),
        new QueryProgress(estimateProgress - progress));
    progress = estimateProgress;
  }

  /**
   * Takes the larger of match progress and scan progress, capped at 1.0: 30 hits of topK 100 and
   * 500 of 2,000 candidates scanned give max(0.3, 0.25) = 0.3. If candidates were scanned while
   * totalCandidates is 0, the division yields infinity and the cap returns 1.0.
   */
  private double estimateProgress(int totalCandidates, int scannedCandidates, int hits, int topK) {
    double hitProgress = ((double)hits) / ((double)topK);
    double scanProgress = 0;
    if (scannedCandidates > 0 || totalCandidates > 0) {
      // default to 0 when scannedCandidates=0 and totalCandidates=0
      scanProgress = ((double)scannedCandidates) / ((double)totalCandidates);
    }
    return Math.min(1.0, Math.max(hitProgress, scanProgress));
  }

  /**
   * Returns the same list when it already fits; otherwise returns a new list of the first topK
   * entries.
   */
  private List<MessageIdTimestamp> sliceResults(List<MessageIdTimestamp> msgs, int topK) {
    if (msgs.size() <= topK) {
      return msgs;
    }
    List<MessageIdTimestamp> sublist = new ArrayList<>(topK);
    for (int i = 0; i < topK; i++) {
      sublist.add(msgs.get(i));
    }
    return sublist;
  }
}
