/*
 * Accumulates per-query statistics on a worker while a search runs over a tenant's index buckets,
 * then writes them out as one debug log entry. The constructor captures the query's fixed
 * parameters and a nanosecond start time. The scheduler's callbacks then bump atomic counters and
 * time totals as buckets are served from cache, tasks are submitted, started, given a searcher,
 * searched and finished. Every counter is an atomic, so callbacks may arrive from many executor
 * threads at once without locking. onSearchComplete reads each counter once to build the summary,
 * so counts recorded after it are not reported.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.analytics.scheduler.QueryPriority;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.indices.IndexBucket;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.logging.ClientInfo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;

/**
 * A search context active on a worker node as it searches the indexes of tenant across all relevant buckets.
 *
 */
public class WorkerSearchContext {
    private static final Logger logger = CustomLogger.getLogger(MultiLogSearcher.class);

    private final String piql; // PIQL query
    private final String token; // request token
    private final int from;  // index for pagination
    private final int to;    // index for pagination
    private final QueryType queryType;
    private final QueryPriority priority; // scheduling priority
    private final TimeRange timeRange; // range of time the query is running for
    private final ClientInfo clientInfo;
    private final long queryStartTimeNs;

    /**
     * Counts supplied by the caller: buckets overlapping the time range, and how many of them are
     * relevant. They feed only the relevance percentage and the log line.
     */
    private final int bucketsInTimeRange;
    private final int relevantBuckets;

    /**
     * totalBucketsSearched counts a bucket once, whether an up-front cache hit or a submitted task
     * answered it, so it equals totalBucketsInitialCacheHit plus totalTasks.
     */
    private final AtomicInteger totalBucketsSearched = new AtomicInteger(0);
    private final AtomicInteger totalBucketsInitialCacheHit = new AtomicInteger(0);
    private final AtomicInteger totalTasks = new AtomicInteger(0);
    private final AtomicInteger totalTasksCompleted = new AtomicInteger(0);
    /**
     * Time totals hold the millisecond values the callbacks pass in, summed across tasks. They can
     * exceed the wall-clock query time when tasks run in parallel.
     */
    private final AtomicLong totalTaskBlockedTime = new AtomicLong(0L);
    private final AtomicLong totalTaskExecutionTime = new AtomicLong(0L);
    /**
     * Each onTaskAcquiredSearcher call bumps exactly one counter of the blocking/non-blocking pair
     * and one of the opened-new/reused pair. Each pair therefore sums to the number of searcher
     * acquisitions.
     */
    private final AtomicInteger totalSearchersAcquiredNonBlocking = new AtomicInteger(0);
    private final AtomicInteger totalSearchersAcquiredBlocking = new AtomicInteger(0);
    private final AtomicInteger totalSearchersOpenedNew = new AtomicInteger(0);
    private final AtomicInteger totalSearchersReused = new AtomicInteger(0);

    private final AtomicLong totalTaskAcquireSearcherTime = new AtomicLong(0L);
    private final AtomicLong totalTaskActualSearchTime = new AtomicLong(0L);

    /**
     * totalBucketsCacheHit includes both up-front hits and hits found inside a task. The two miss
     * counters split misses by whether the bucket was active, and onSearchComplete adds them for
     * the total.
     */
    private final AtomicInteger totalBucketsCacheHit = new AtomicInteger(0);
    private final AtomicInteger totalBucketsCacheMissNonActive = new AtomicInteger(0);
    private final AtomicInteger totalBucketsCacheMissActive = new AtomicInteger(0);

    /**
     * Counts buckets whose results were recorded, and those among them that returned at least one
     * message or at least one group. These change only through recordBucketResult.
     */
    private volatile AtomicInteger bucketsReportingResults = new AtomicInteger(0);
    private volatile AtomicInteger bucketsWithNonZeroMessageResults = new AtomicInteger(0);
    private volatile AtomicInteger bucketsWithNonZeroGroupByResults = new AtomicInteger(0);

    public WorkerSearchContext(String piql, String token, QueryType queryType, QueryPriority priority,
            int from, int to, TimeRange timeRange, ClientInfo clientInfo,
            int bucketsInTimeRange, int relevantBuckets) {
        this.piql = piql;
        this.token = token;
        this.queryType = queryType;
        this.priority = priority;
        this.timeRange = timeRange;
        this.clientInfo = clientInfo;
        // The start time uses the monotonic nanosecond clock, so the completion time logged later
        // is unaffected by wall-clock changes.
        this.queryStartTimeNs = System.nanoTime();
        this.bucketsInTimeRange = bucketsInTimeRange;
        this.relevantBuckets = relevantBuckets;
        this.from = from;
        this.to = to;
    }

    /**
     * Record the stats of a cache hit that is detected before task creation.
     * @param bucket
     * @param results
     */
    public void onBucketInitialCacheHit(IndexBucket bucket, SearchResults results) {
        // An up-front hit never becomes a task, so the bucket is counted as searched here instead
        // of in onTaskSubmitted.
        totalBucketsSearched.incrementAndGet();
        totalBucketsInitialCacheHit.incrementAndGet();
        totalBucketsCacheHit.incrementAndGet();
        recordBucketResult(results);
    }

    /**
     * Called for every new search task launched on this worker scheduler.
     *
     * @param subId
     * @param bucket
     */
    public void onTaskSubmitted(int subId, IndexBucket bucket) {
        // The bucket is counted as searched on submission, not on completion, so
        // totalBucketsSearched includes tasks that never report finishing.
        totalTasks.incrementAndGet();
        totalBucketsSearched.incrementAndGet();
    }

    /**
     * Called when a search task starts running in the executor.
     * @param bucket
     * @param blockedTimeMillis
     */
    public void onTaskStarted(int subId, IndexBucket bucket, long blockedTimeMillis) {
        // The caller's blocked time is added to a running total; no per-task record is kept.
        totalTaskBlockedTime.addAndGet(blockedTimeMillis);
    }

    /**
     * Called when a search task finishes running in the executor.
     * @param bucket
     * @param executionTimeMillis
     */
    public void onTaskFinished(int subId, IndexBucket bucket, long executionTimeMillis) {
        // Completion is counted here, so totalTasks minus totalTasksCompleted at log time gives
        // the tasks submitted but not reported finished.
        totalTaskExecutionTime.addAndGet(executionTimeMillis);
        totalTasksCompleted.incrementAndGet();
    }

    /**
     * Unlike onBucketInitialCacheHit, this bucket was already counted as searched when its task
     * was submitted, so only the hit and its result are recorded.
     */
    public void onTaskCacheHit(int subId, IndexBucket bucket, SearchResults results) {
        totalBucketsCacheHit.incrementAndGet();
        recordBucketResult(results);
    }

    /**
     * A miss records no result; only cache hits and onTaskSearchComplete feed recordBucketResult.
     */
    public void onTaskCacheMiss(int subId, IndexBucket bucket) {
        totalBucketsCacheMissNonActive.incrementAndGet();
    }

    public void onTaskCacheMissActiveBucket(int subId, IndexBucket bucket) {
        totalBucketsCacheMissActive.incrementAndGet();
    }

    /**
     * acquiredSearcherTime is summed into totalTaskAcquireSearcherTime, which the summary labels
     * as milliseconds.
     */
    public void onTaskAcquiredSearcher(int subId, IndexBucket bucket, boolean acquiredNonBlocking, boolean openedNew, long acquiredSearcherTime) {
        totalTaskAcquireSearcherTime.addAndGet(acquiredSearcherTime);
        if (acquiredNonBlocking) {
            totalSearchersAcquiredNonBlocking.incrementAndGet();
        } else {
            totalSearchersAcquiredBlocking.incrementAndGet();
        }

        if (openedNew) {
            totalSearchersOpenedNew.incrementAndGet();
        } else{
            totalSearchersReused.incrementAndGet();
        }
    }

    /**
     * searchTime adds to the actual-search total, and the results count toward
     * bucketsReportingResults and its non-empty subsets.
     */
    public void onTaskSearchComplete(int subId, IndexBucket bucket, long searchTime, SearchResults results) {
        totalTaskActualSearchTime.addAndGet(searchTime);
        recordBucketResult(results);
    }

    public void onSearchComplete() {
        // Elapsed time since construction; for example, 2,500,000,000 ns logs as 2500 ms, and
        // toMillis truncates any remainder.
        long queryCompletionTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queryStartTimeNs);
        // Total misses; for example, 3 active plus 5 non-active logs as bucketsCacheMiss: 8 (3
        // Active).
        int cacheMiss = totalBucketsCacheMissActive.get() + totalBucketsCacheMissNonActive.get();
        // Computed in floating point: 30 relevant of 120 in range gives 25.0, printed as 25.00%. A
        // zero bucketsInTimeRange yields Infinity, or NaN when relevantBuckets is also zero,
        // instead of throwing.
        double bucketsRelevantPercent = (double) (relevantBuckets * 100.0F) / bucketsInTimeRange;

        // Each %n starts a new tab-indented group, and the argument list must stay aligned with
        // the specifiers in order. The duration shown is timeRange.to minus timeRange.from.
        logger.debug(String.format("Worker search complete. %n\t piql: [%s], %n\t Token: %s, queryType: %s, priority: %s, from: %d, to: %d %n\t ClientInfo: %s, %n\t " +
                    "TimeRange: %s [duration(ms) %d], %n\t QueryCompletionTime(ms): %d, %n\t bucketsInTimeRange: %d, bucketsRelevant: %d [%.2f%%], %n\t bucketsSearched: %d, bucketsInitialCacheHit: %s, bucketsCacheHits: %d, bucketsCacheMiss: %d (%d Active), %n\t " +
                    "bucketsReportingResults: %d, bucketsWithNonEmptyMessages: %d, bucketsWithNonEmptyGroups: %d, %n\t totalTasks: %d, totalTaskBlockedTime (ms): %d, totalTaskExecutionTime (ms): %d, totalTasksCompleted: %d, %n\t " +
                    "SearchersAcquired [AcquiredNonBlocking: %d, AcquiredBlocking: %d] [ReusedSearchers: %d, OpenedNewSearchers: %d] " +
                    "%n\t AcquireSearcherTime(ms): %d, ActualSearchExecutionTime(ms): %d %n",
                piql, token, queryType, priority, from, to, clientInfo,  timeRange, (timeRange.to - timeRange.from), queryCompletionTimeMs,
                bucketsInTimeRange, relevantBuckets, bucketsRelevantPercent, totalBucketsSearched.get(), totalBucketsInitialCacheHit.get(), totalBucketsCacheHit.get(), cacheMiss, totalBucketsCacheMissActive.get(),
                bucketsReportingResults.get(), bucketsWithNonZeroMessageResults.get(), bucketsWithNonZeroGroupByResults.get(),
                totalTasks.get(), totalTaskBlockedTime.get(), totalTaskExecutionTime.get(), totalTasksCompleted.get(),
                totalSearchersAcquiredNonBlocking.get(), totalSearchersAcquiredBlocking.get(),
                totalSearchersReused.get(), totalSearchersOpenedNew.get(),
                totalTaskAcquireSearcherTime.get(), totalTaskActualSearchTime.get()));
    }

    /**
     * Every call counts as a reporting bucket, even with null results. Null results, null
     * sub-results or zero sizes leave the non-empty counters unchanged, and a bucket with both
     * messages and groups increments both.
     */
    private void recordBucketResult(SearchResults results) {
        bucketsReportingResults.incrementAndGet();
        if (results != null && results.getMessageResults() != null && results.getMessageResults().getMsgIdsSize() > 0) {
            bucketsWithNonZeroMessageResults.incrementAndGet();
        }

        if (results != null && results.getGroupResults() != null && results.getGroupResults().getTotalGroups() > 0) {
            bucketsWithNonZeroGroupByResults.incrementAndGet();
        }
    }
}
