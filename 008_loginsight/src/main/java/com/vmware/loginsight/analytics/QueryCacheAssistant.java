/*
 * Warms the query cache when a bucket starts archiving and expires its cache entries when it
 * retires, reacting to bucket status changes. On ARCHIVING it reads the bucket's time range on the
 * calling thread, then queues one search per frequent normalized query on a fixed-size pool. On
 * RETIRED it queues one eviction task on the same pool. submittedQueries is shared between the
 * listener thread, which adds and cancels entries, and pool threads, which remove their own entry
 * when done. The status callback is signalled once the tasks are queued, without waiting for them
 * to run.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.analytics.collections.TopElementsStore;
import com.vmware.loginsight.analytics.collections.TopElementsString;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchWorkerClientPools;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.BucketStatusChangeContext;
import com.vmware.loginsight.ingestion.BucketStatusListener;
import com.vmware.loginsight.ingestion.BucketStatusListenerCallback;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Metric;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Responsible for mitigating cold cache effects when a bucket starts archiving,
 * and for evicting stale cache entries when a bucket retires.
 */
public class QueryCacheAssistant implements BucketStatusListener {

    private static final Logger logger = CustomLogger.getLogger(QueryCacheAssistant.class);

    /**
     * Public so callers can find the gauge registered for PENDING_TASKS below by name.
     */
    public static final String PENDING_QUERY_CACHE_TASKS_GAUGE_NAME = "query-cache-pending-tasks";

    /**
     * Only run this query on the cache priming mechanism if it has been
     * run at least 3 times on a partition at the time of cache loading.
     */
    protected static final int MINIMUM_QUERY_EXECUTION = 3;

    /**
     * Limit each priming task to execute for no more than 5 mins.
     */
    private static final int MAX_CACHE_PRIMING_DURATION = (int)TimeUnit.MINUTES.toMillis(5);

    /**
     * Fallback rpc client timeout, twice the maximum priming duration.
     */
    private static final int RPC_TIMEOUT_FALLBACK = 2 * MAX_CACHE_PRIMING_DURATION;

    private static final int CACHE_EVICTION_TASKS = 5;

    /**
     * Incremented at submission, on a search exception, on a successful cancel in
     * issuePrimingQueries, and when the executor rejects a task.
     */
    private static final Counter QUERIES_SUBMITTED =
            LogInsightMetrics.getInstance().createCounter(QueryCacheAssistant.class, "cache-priming-queries-submitted");
    private static final Counter QUERIES_FAILED =
            LogInsightMetrics.getInstance().createCounter(QueryCacheAssistant.class, "cache-priming-queries-failed");
    private static final Counter QUERIES_CANCELLED =
            LogInsightMetrics.getInstance().createCounter(QueryCacheAssistant.class, "cache-priming-queries-cancelled");
    private static final Counter QUERIES_REJECTED =
        LogInsightMetrics.getInstance().createCounter(QueryCacheAssistant.class, "cache-priming-queries-rejected");
    /**
     * How many threads execute the cache priming and eviction tasks.
     */
    private final int threads;

    /**
     * Set to maxBuckets * primingQueries, for example 10 buckets * 20 queries = 200. It caps
     * entries in submittedQueries, not the executor queue, which is a LinkedBlockingQueue created
     * without a bound.
     */
    private final int queueCapacity;

    /**
     * How many priming queries to make room for per bucket.
     */
    private final int primingQueries;

    /**
     * Supplies the thread count, each bucket's time range and the cache expiry for retired
     * buckets.
     */
    private final MultiLogSearcher mls;

    /**
     * May be null, in which case issuePrimingQueries returns without queueing anything.
     */
    private final TopElementsStore<TopElementsString> topPiqlQueries;

    /**
     * Runs both priming and eviction tasks. Core and maximum size are both threads, so the
     * one-second keep-alive does not shrink the pool.
     */
    private final ThreadPoolExecutor executor;

    /**
     * Reports the number of tasks waiting in the executor's queue, read each time the gauge is
     * sampled; running tasks are not counted.
     */
    private final Metric PENDING_TASKS = LogInsightMetrics
            .getInstance()
            .createGauge(QueryCacheAssistant.class, PENDING_QUERY_CACHE_TASKS_GAUGE_NAME, new Gauge<Integer>() {
                @Override
                public Integer value() {
                    return executor.getQueue().size();
                }
            });

    /**
     * Pool threads remove entries while the listener thread inserts and iterates, hence a
     * concurrent map. CachePrimingQuery keeps Object identity, so two tasks for the same query and
     * bucket are separate entries.
     */
    private final Map<CachePrimingQuery, Future<Void>> submittedQueries = new ConcurrentHashMap<CachePrimingQuery, Future<Void>>();

    /**
     * Assignment order matters: mls must be set before numThreads() reads it, and primingQueries
     * before queueCapacity(maxBuckets) multiplies by it.
     */
    public QueryCacheAssistant(MultiLogSearcher mls, TopElementsStore<TopElementsString> topPiqlQueries, int primingQueries, int maxBuckets) {
        this.mls = mls;
        this.topPiqlQueries = topPiqlQueries;
        this.threads = numThreads();
        this.primingQueries = primingQueries;
        this.queueCapacity = queueCapacity(maxBuckets);
        // afterExecute hands each finished task and any throwable to ExecutorUtils.afterExecute,
        // with a handler that logs the task's exception.
        this.executor = new ThreadPoolExecutor(threads, threads, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("QueryCacheAssistant")) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                ExecutorUtils.afterExecute(r, t, new ExecutorUtils.ExecutionExceptionHandler() {
                    @Override
                    public void handleTaskException(Runnable task, Exception e) {
                        logger.error("QueryCacheAssistant task failed", e);
                    }
                });
            }
        };
    }

    protected int numThreads() {
        // Half of the searcher's threads, at least one; for example 8 gives 4, and 1 gives 0 which
        // is raised to 1.
        return Math.max(1, mls.numThreads() / 2);
    }

    private int queueCapacity(int maxBuckets) {
        return maxBuckets * primingQueries;
    }

    /**
     * The timed stub is used for the priming search; the untimed one below is used only to cancel
     * an overrun search.
     */
    protected LogSearchWorker.Iface getWorkerClientStub(int timeout) throws TException {
        return LogSearchWorkerClientPools.getInstance().getLocalClientStub(timeout);
    }

    protected LogSearchWorker.Iface getWorkerClientStub() throws TException {
        return LogSearchWorkerClientPools.getInstance().getLocalClientStub();
    }

    protected ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * Counts priming tasks still tracked, whether queued or running.
     */
    protected int primingQueryCount() {
        return submittedQueries.size();
    }

    @Override
    public void onBucketChange(BucketStatusChangeContext context, BucketStatusListenerCallback callback) {

        // Any other status is ignored, and the callback is not invoked for it.
        if(context.status.equals(BucketStatus.ARCHIVING)) {
            primeCacheAsynchronously(context.bucketId, callback);
        } else if (context.status.equals(BucketStatus.RETIRED)) {
            evictOldCacheEntriesAsynchronously(context.bucketId, callback);
        }
    }

    /**
     * Invokes search on the top PIQL queries per bucket to warm up the cache
     */
    private void primeCacheAsynchronously(BucketId bucketId, BucketStatusListenerCallback callback) {

        // Only the time-range lookup happens here; the searches run later on the pool.
        try {

            TimeRange tr = null;
            tr = mls.getTimeRangeForBucket(bucketId);

            // The null check short-circuits so the helper checks never receive a null range.
            if(tr == null || PIQLQueryHelper.emptyTimeRange(tr) || PIQLQueryHelper.invalidTimeRange(tr)) {
                logger.warn("Skipped priming cache for bucket " + bucketId + " due to invalid time range:" + tr);
            } else {
                issuePrimingQueries(tr, bucketId);
            }

        } catch (IOException e) {
            logger.error("Could not get time range for bucket: " + bucketId, e);
        } finally {
            // Runs even when the lookup fails or the range is skipped, so the listener always gets
            // completion for ARCHIVING.
            callback.onComplete(this, true);
        }
    }

    /**
     * One priming search for a normalized query over a bucket's time range; it removes its own map
     * entry when it finishes.
     */
    private class CachePrimingQuery implements Callable<Void> {

        private final String normalizedQuery;
        private final TimeRange tr;
        private final BucketId bucketId;

        public CachePrimingQuery(String normalizedQuery, TimeRange tr, BucketId bucketId) {
            this.normalizedQuery = normalizedQuery;
            this.tr = tr;
            this.bucketId = bucketId;
        }

        @Override
        public Void call() {
            // Created before the try so the same token is available for logging and for cancelling
            // the search in finally.
            String token = LogSearchMasterTokenGenerator.next();
            SearchResults results = null;
            try {
                // Fills the normalized query with the bucket's from and to times.
                String query =  PIQLQueryHelper.instantiateCachedQuery(normalizedQuery, tr.getFrom(), tr.getTo());
                logger.info("Attempting to prime cache for query [" + query + "] for bucket=" + bucketId + ", with token=" + token);
                // Requests results 1 to 50 at priority -10, tagged CACHE_PRIMER. The returned
                // results are only checked for isMoreToFollow, so the search runs for its side
                // effect on the cache.
                SearchRequest request = new SearchRequest().setRequestToken(token)
                    .setQuery(query)
                    .setResultsFrom(1)
                    .setResultsTo(50)
                    .setPriority(-10)
                    .setClientInfo(new ClientInfo().setOrigin(ClientOrigin.CACHE_PRIMER));
                /**
                 * Derive the rpc client timeout value from the
                 * maximum priming duration and the fallback timeout.
                 */
                int clientTimeout = ThriftUtils.deriveClientTimeoutMillis(MAX_CACHE_PRIMING_DURATION, RPC_TIMEOUT_FALLBACK);
                // The search is limited to MAX_CACHE_PRIMING_DURATION (300000 ms). The client
                // timeout is derived from it, with RPC_TIMEOUT_FALLBACK (600000 ms) as the
                // fallback.
                results = getWorkerClientStub(clientTimeout).search(request, MAX_CACHE_PRIMING_DURATION);
            } catch (Exception e) {
                QUERIES_FAILED.inc();
                logger.warn("Could not prime cache for normalized query [" + normalizedQuery + "] for bucket="
                        + bucketId + ", with token=" + token, e);
            } finally {

                // A search that returned with more to follow is treated as timed out and cancelled
                // by token. If the search threw, results stay null and no cancel is sent.
                if(results != null && results.isMoreToFollow()) {
                    logger.warn("Cancelling timed out cache-priming query [" + normalizedQuery + "] for bucket="
                            + bucketId + ", with token=" + token);
                    try {
                        getWorkerClientStub().cancel(token);
                    } catch (TException e) {
                        logger.warn("Exception while cancelling timed out cache-priming query [" + normalizedQuery
                                + "] for bucket=" + bucketId + ", with token=" + token, e);
                    }
                }
                // In finally, so the entry is dropped whether the search succeeded or failed. A
                // task cancelled before it starts never reaches here; issuePrimingQueries removes
                // those entries itself.
                submittedQueries.remove(this);
            }

            return null;
        }

        public String getQuery() {
            return normalizedQuery;
        }
    }

    private void issuePrimingQueries(TimeRange tr, BucketId bucketId) {

        if(topPiqlQueries == null) {
            //
            // Nothing to do here.
            //
            return;
        }

        //
        // We also prune the executor's queue of cancelled tasks at this point.
        //
        int available = queueCapacity - submittedQueries.size();
        // Example: capacity 200 with 190 tracked gives available 10; with primingQueries 20,
        // needed is 10, so up to 10 entries are cancelled.
        int needed = primingQueries - available;
        if (needed > 0) {
            int cancelled = 0;
            Iterator<Map.Entry<CachePrimingQuery, Future<Void>>> iter =
                    submittedQueries.entrySet().iterator();
            // Entries are visited in the map's iteration order, which ConcurrentHashMap does not
            // tie to submission order.
            while (needed > 0 && iter.hasNext()) {
                Map.Entry<CachePrimingQuery, Future<Void>> entry = null;
                // If next() throws despite hasNext(), the loop stops and the remaining entries are
                // kept.
                try {
                    entry = iter.next();
                } catch (NoSuchElementException e) {
                    logger.info("Recovered from race condition while cancelling priming queries");
                    break;
                }
                Future<Void> future = entry.getValue();
                String query = entry.getKey().getQuery();
                // Done futures and futures that refuse cancellation are still removed below but do
                // not reduce needed. cancel(false) does not interrupt a search already running.
                if (future.isDone()) {
                    logger.warn("Cleaning up unexpected completed cache priming query: " + query);
                } else if (future.cancel(false)) {
                    logger.info("Cancelled cache priming query: " + query);
                    cancelled++;
                    QUERIES_CANCELLED.inc();
                    needed--;
                } else {
                    logger.info("Unable to cancel cache priming query: " + query);
                }
                // Runs in all three branches, so every visited entry leaves the map.
                iter.remove();
            }
            if (cancelled > 0) {
                logger.warn("Cancelled " + cancelled + " older cache priming tasks");
            }
            // Removes cancelled futures from the executor's queue, so they no longer count in the
            // pending-tasks gauge.
            executor.purge();
        }

        // Passes MINIMUM_QUERY_EXECUTION to getTopElements to pick which queries to prime.
        List<TopElementsString> queries = topPiqlQueries.getTopElements(MINIMUM_QUERY_EXECUTION);

        for(TopElementsString q : queries) {

            String normalizedQuery = q.toString();

            try {

                CachePrimingQuery query = new CachePrimingQuery(normalizedQuery, tr, bucketId);
                // put runs after submit, so a fast task may remove itself first and leave a stale
                // entry for a done future. The isDone branch above clears such entries later.
                Future<Void> future = executor.submit(query);
                submittedQueries.put(query, future);
                QUERIES_SUBMITTED.inc();

            } catch (RejectedExecutionException e) {
                logger.warn("Could not submit a cache priming query [ " + normalizedQuery + "] for bucket=" + bucketId + ". Too many pending cache priming queries.");
                QUERIES_REJECTED.inc();
            }
        }
    }

    /**
     * The eviction task is not tracked in submittedQueries, so the priming cancel loop never
     * touches it. Any exception it throws reaches the executor's afterExecute handler.
     */
    private void evictOldCacheEntriesAsynchronously(final BucketId bucketId, BucketStatusListenerCallback callback) {
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mls.expireCacheEntiresForRetiredBucket(bucketId);
                }
            };
            executor.submit(r);
        } catch (RejectedExecutionException e) {
            logger.error("Could not evict stale entries from cache for bucket: " + bucketId + ".");
        }
        finally {
            // Completion is signalled whether or not submission succeeded, before eviction has
            // run.
            callback.onComplete(this, true);
        }
    }
}
