/*
 * Runs forwarded log queries in the background on a fixed-size thread pool and keeps each finished
 * query's final results and timings in an expiring cache keyed by the request token. offer queues
 * a query under its token. A pool thread then sends the initial search over the client stub and
 * polls for more results until the server reports that none follow, noting when the first
 * meaningful response arrived. On completion the last SearchResults and the first and last
 * response delays are stored under the token, where tryGetQueryCompletionDetails can read them. A
 * failed query is only logged, so its token never gets an entry.
 */
package com.vmware.loginsight.query.forwarding;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.logging.ClientInfo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class QueryRunner {

    public static final Logger      logger                          = CustomLogger.getLogger(QueryRunner.class);
    /**
     * Ten hours is 36,000,000 milliseconds, which fits in an int, so the cast loses nothing.
     */
    protected static final int      RPC_TIMEOUT                     = (int) TimeUnit.HOURS.toMillis(10);
    private static final String     STRATA_VERSION                  = Version.getDefaultInstance().version();
    /**
     * One hour (3,600,000 ms), passed as the timeout of each individual search and getMoreResults
     * call rather than of the query as a whole.
     */
    private static final long       INCREMENTAL_TIMEOUT             = TimeUnit.HOURS.toMillis(1);

    private final LogSearchMaster.Iface clientStub;
    private final ThreadPoolExecutor queryRunnerThreadPool;
    /**
     * Written once per successfully completed query, by the pool thread that ran it, and read by
     * callers polling with the same token.
     */
    private Cache<String, QueryExecutionDetails> queryExecutionDetails;

    /**
     * Entries expire three hours after being written, and at most 10,000 are kept; both limits
     * reach the cache through the overridable getters below.
     */
    private static final long CACHE_ENTRIES_EXPIRATION_TIME_MILLIS = TimeUnit.HOURS.toMillis(3);
    private static final int CACHE_MAX_SIZE = 10_000;

    public QueryRunner(LogSearchMaster.Iface clientStub, int maxRunningQueries, int maxPendingQueries) {
        this.clientStub = clientStub;
        // Core and maximum sizes are equal, so the pool never grows past maxRunningQueries. The
        // queue holds at most maxPendingQueries; for example, with 2 running and 5 pending, an
        // eighth simultaneous offer is rejected.
        queryRunnerThreadPool = new ThreadPoolExecutor(maxRunningQueries, maxRunningQueries, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(maxPendingQueries), new NamedThreadFactory("Forward-Query-Runner"));
        queryExecutionDetails = Caffeine.newBuilder()
                .maximumSize(getCacheMaxSize())
                .expireAfterWrite(getCacheEntriesExpirationTimeMillis(), TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Returns false instead of throwing when the pool and queue are full or the pool has been shut
     * down. The returned Future is ignored because runQuery handles its own exceptions.
     */
    public boolean offer(final QueryDetails query, final String token) {
        try {
            queryRunnerThreadPool.submit(() -> runQuery(query, token));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }


    /**
     * shutdownNow interrupts running queries and drops queued ones, so none of them will write a
     * cache entry.
     */
    public void shutdown() throws Exception {
        logger.info("Shutting down query forwarder");
        if (queryRunnerThreadPool != null) {
            queryRunnerThreadPool.shutdownNow();
        }
    }

    /**
     * Returns null while the query is still running, after it failed, or once its entry has
     * expired or been evicted.
     */
    public QueryExecutionDetails tryGetQueryCompletionDetails(final String token) {
        return queryExecutionDetails.getIfPresent(token);
    }

    /**
     * The estimate is approximate, and the cap of 10,000 entries keeps the int cast in range.
     */
    protected int getCacheSize() {
        return (int)queryExecutionDetails.estimatedSize();
    }

    private void runQuery(QueryDetails query, String token) {
        try {
            long startTimeNs = System.nanoTime();
            logger.debug("InitiateQuery, Token=" + token + ", Piql=" + query);

            // Only the origin is taken from the caller; the user name is fixed so forwarded
            // searches are identifiable.
            ClientInfo clientInfo = new ClientInfo()
                    .setOrigin(query.getClientInfo().getOrigin())
                    .setUserName("query-forwarder");
            SearchResults searchResults = clientStub.search(new MasterSearchRequest()
                    .setVersion(STRATA_VERSION)
                    .setRequestToken(token)
                    .setQuery(query.getPiql())
                    .setResultsFrom(query.getFrom())
                    .setResultsTo(query.getTo())
                    .setClientInfo(clientInfo)
                    , INCREMENTAL_TIMEOUT);

            boolean gotFirstResponse = false;
            // The -1 values are placeholders; both times are always set before they are used
            // below.
            long firstResponseTimeNs = -1;
            long lastResponseTimeNs = -1;
            if (checkForValidFirstResponse(searchResults)) {
                firstResponseTimeNs = System.nanoTime();
                logger.debug("FirstResponse, Token=" + token + ", DelayMs=" + (TimeUnit.NANOSECONDS.toMillis(firstResponseTimeNs - startTimeNs)) + ", "
                        + "TotalGroups=" + (searchResults.getGroupResults() != null ? searchResults.getGroupResults().getTotalGroups() : 0) + ", "
                        + "MessageIds=" + (searchResults.isSetMessageResults() ? searchResults.getMessageResults().getMsgIdsSize() : 0) + ", "
                        + "Errors=" + (searchResults.isSetErrors() ? searchResults.getErrors().getErrorsSize() : 0) + ", "
                        + "ProgressPercent=" + (searchResults.isSetProgress() ? searchResults.getProgress() : 0));
                gotFirstResponse = true;
            }
            // Each pass follows the routing token of the latest response and replaces
            // searchResults, so after the loop it holds the final state of the query.
            while (searchResults.isMoreToFollow()) {
                searchResults = clientStub.getMoreResults(new MasterMoreResultsRequest()
                                .setRoutingToken(searchResults.getRoutingToken())
                                .setTerminate(false), INCREMENTAL_TIMEOUT);
                // The flag ensures the first-response time and its debug line are recorded only
                // once, at the earliest response that qualifies.
                if (!gotFirstResponse && checkForValidFirstResponse(searchResults)) {
                    firstResponseTimeNs = System.nanoTime();
                    logger.debug("FirstResponse, Token=" + token + ", DelayMs=" + (TimeUnit.NANOSECONDS.toMillis(firstResponseTimeNs - startTimeNs)) + ", "
                            + "TotalGroups=" + (searchResults.getGroupResults() != null ? searchResults.getGroupResults().getTotalGroups() : 0) + ", "
                            + "MessageIds=" + (searchResults.isSetMessageResults() ? searchResults.getMessageResults().getMsgIdsSize() : 0) + ", "
                            + "Errors=" + (searchResults.isSetErrors() ? searchResults.getErrors().getErrorsSize() : 0) + ", "
                            + "ProgressPercent=" + (searchResults.isSetProgress() ? searchResults.getProgress() : 0));
                    gotFirstResponse = true;
                }
            }
            // This case covers results that never showed progress, groups, or message ids, so the
            // first and last response delays end up almost equal.
            if (!gotFirstResponse) {
                // No valid first response was seen (e.g. a query with no hits); the first response time
                // is taken now, just before the last response time.
                firstResponseTimeNs = System.nanoTime();
                logger.info("NoValidFirstResponse, Token, " + token + ", DelayMs=" + (TimeUnit.NANOSECONDS.toMillis(firstResponseTimeNs - startTimeNs)) + ", "
                        + "TotalGroups=" + (searchResults.getGroupResults() != null ? searchResults.getGroupResults().getTotalGroups() : 0) + ", "
                        + "MessageIds=" + (searchResults.isSetMessageResults() ? searchResults.getMessageResults().getMsgIdsSize() : 0) + ", "
                        + "Errors=" + (searchResults.isSetErrors() ? searchResults.getErrors().getErrorsSize() : 0) + ", "
                        + "ProgressPercent=" + (searchResults.isSetProgress() ? searchResults.getProgress() : 0));

                gotFirstResponse = true;
            }

            lastResponseTimeNs = System.nanoTime();
            // The 0.0 fallback keeps the last argument a floating-point value so the %f format
            // does not fail when progress is unset.
            logger.info(String.format("Forwarded query complete. Original query: %s. Forwarded query token: %s, clientInfo: %s, FirstResponseTimeMs: %d, LastResponseTimeMs: %d, TotalGroups: %d, MessageIds: %d, Errors: %d, ProgressPercent: %f",
                    query,
                    token,
                    clientInfo,
                    TimeUnit.NANOSECONDS.toMillis(firstResponseTimeNs - startTimeNs),
                    TimeUnit.NANOSECONDS.toMillis(lastResponseTimeNs - startTimeNs),
                    searchResults.getGroupResults() != null ? searchResults.getGroupResults().getTotalGroups() : 0,
                    searchResults.isSetMessageResults() ? searchResults.getMessageResults().getMsgIdsSize() : 0,
                    searchResults.isSetErrors() ? searchResults.getErrors().getErrorsSize() : 0,
                    searchResults.isSetProgress() ? searchResults.getProgress().getPercentage() : 0.0
            ));

            // Both delays are in milliseconds, measured from the moment runQuery started on the
            // pool thread rather than from when the query was offered.
            QueryExecutionDetails res =
                    new QueryExecutionDetails(query, searchResults,
                            TimeUnit.NANOSECONDS.toMillis(firstResponseTimeNs - startTimeNs),
                            TimeUnit.NANOSECONDS.toMillis(lastResponseTimeNs - startTimeNs),
                            token);
            // A later query that reuses the same token overwrites the earlier entry.
            queryExecutionDetails.put(token, res);
        } catch (Exception e) {
            // Catching every Exception keeps the pool thread alive. The token gets no cache entry,
            // so pollers keep seeing null.
            logger.error(String.format("Error running forwarded query [%s]", query), e);
        }
    }

    /**
     * A response qualifies if it reports positive progress, any groups, or any message ids; errors
     * alone do not count. For example, progress 0, zero groups, and 3 message ids gives true.
     */
    private boolean checkForValidFirstResponse(SearchResults searchResults) {
        if (searchResults == null) {
            return false;
        } else if (searchResults.isSetProgress() && searchResults.getProgress().getPercentage() > 0) {
            return true;
        } else if (searchResults.getGroupResults() != null && searchResults.getGroupResults().getTotalGroups() > 0) {
            return true;
        } else if (searchResults.isSetMessageResults() && searchResults.getMessageResults().getMsgIdsSize() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialised and must not depend on them.
     */
    protected long getCacheEntriesExpirationTimeMillis() {
        return CACHE_ENTRIES_EXPIRATION_TIME_MILLIS;
    }

    protected int getCacheMaxSize() {
        return CACHE_MAX_SIZE;
    }
}
