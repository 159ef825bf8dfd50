/*
 * Runs PIQL queries on a worker by splitting each query into per-bucket subquery tasks on a shared
 * priority thread pool, with results merged into a partial-result entry keyed by the request
 * token. search parses the query and chooses the buckets that can match. It registers the result
 * entry, then submits tasks. Aggregation queries run on a few parallel tasks that pull buckets
 * from a shared iterator. Other queries run one bucket at a time in timestamp order, so the chain
 * can stop once enough messages are found. Each task tries the query results cache before it
 * acquires a bucket reader and searches, and callers poll getMoreResults with the token while more
 * results follow.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.analytics.alias.AliasQueryMutator;
import com.vmware.loginsight.analytics.cache.QueryResultsCache;
import com.vmware.loginsight.analytics.cache.QueryResultsCacheKey;
import com.vmware.loginsight.analytics.cache.QueryResultsKey;
import com.vmware.loginsight.analytics.cache.QueryResultsValue;
import com.vmware.loginsight.analytics.collections.TopElementsStore;
import com.vmware.loginsight.analytics.collections.TopElementsString;
import com.vmware.loginsight.analytics.scheduler.LogSearcherThreadPool;
import com.vmware.loginsight.analytics.scheduler.PriorityTask;
import com.vmware.loginsight.analytics.scheduler.PriorityTaskBlockingQueue;
import com.vmware.loginsight.analytics.scheduler.QueryPriority;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.cache.LICache;
import com.vmware.loginsight.commons.cache.LICacheException;
import com.vmware.loginsight.commons.cache.LICacheManager;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.indexing.CommitMetaData;
import com.vmware.loginsight.indexing.Fields;
import com.vmware.loginsight.indices.BucketReader;
import com.vmware.loginsight.indices.IndexBucket;
import com.vmware.loginsight.indices.IndicesManager;
import com.vmware.loginsight.ingestion.InvalidBucketException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.piql.IPIQLExpr;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.repository.RepositoryReader;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.stats.ThriftBinaryGauge;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.config.CacheConfiguration;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.TimeLimitingCollector;

public class MultiLogSearcher extends AbstractLogSearcher {
    private final static Logger logger = CustomLogger.getLogger(MultiLogSearcher.class);

    /**
     * Read at construction for the thread-pool size, the cancellation expiry and the index reopen
     * interval, and handed to every LogQueryParserFactory built in newLogSearcher.
     */
    private final SearcherConfig searcherConfig;

    private final IndicesManager indicesManager;
    /**
     * Passed to every per-bucket LogSearcher and to each MessageLoader in loadMessages.
     */
    private final IndexBucketValidator bucketValidator;
    /**
     * Holds one result entry per request token. Tasks and cache hits merge results into it, and
     * getMoreResults waits on it. Tasks treat a token whose entry no longer exists as cancelled.
     */
    private final PartialQueryResultManager partialResultManager;

    private static final String QUERY_CACHE_NAME = "QueryResultsCache";
    /**
     * Shared by all searchers; newLogSearcher asks it for a new parser on each call, so parser
     * instances are not shared between buckets.
     */
    private static final PIQLParserFactory PIQL_PARSER_FACTORY = new PIQLParserFactory();

    /**
     * Null when no cache config was given or registering the cache failed; serveFromCache, the
     * cache gauges and expireCacheEntiresForRetiredBucket all check for that and then behave as if
     * the cache were empty.
     */
    protected final QueryResultsCache queryCache;

    /**
     * Null when built through the first constructor; it is passed as is to each LogSearcher and
     * MessageLoader.
     */
    private final AliasQueryMutator aliasQueryMutator;

    /**
     * Shared by every query on this instance: all subquery tasks, blocked/unblocked accounting and
     * first-response notifications go through it.
     */
    protected LogSearcherThreadPool logSearcherThreadPool;
    /**
     * Filters buckets by event type in search and records the event_type tokens of searched
     * buckets in doSearchOnIndexBucket; both uses check it for null first.
     */
    private final SchemaDiscoveryCandidateBucketSelector mlBucketSelector;

    // Subquery processing time histograms per query type
    private final Map<QueryType, Histogram> subqueryTime;

    /**
     * May be null, in which case updateTopQueries tracks nothing.
     */
    protected final TopElementsStore<TopElementsString> nullableTopPiqlQueries;

    /**
     * Counted in serveFromCache only for lookups whose origin ClientOriginUtil treats as
     * interactive, and exposed as gauges only when the cache exists.
     */
    private final AtomicLong queryCacheInteractiveHits;
    private final AtomicLong queryCacheInteractiveMisses;
    /**
     * Cost counters count bucket searches actually run, not cache hits, per client origin;
     * incrementCostCounters picks exactly one per search and initQueryCostMetrics exposes each as
     * a "cost-" gauge.
     */
    private final AtomicLong amountChartCost;
    private final AtomicLong amountMessageCost;
    private final AtomicLong amountEventTypesCost;
    private final AtomicLong amountFacetCost;
    private final AtomicLong amountDashboardCost;
    private final AtomicLong amountScheduledCost;
    private final AtomicLong amountCachePrimingCost;
    private final AtomicLong amountSchemaDiscoveryCost;
    private final AtomicLong amountTestingCost;
    private final AtomicLong amountEventTrendsCost;
    private final AtomicLong amountApiCost;
    private final AtomicLong amountScheduledReportsCost;
    private final AtomicLong amountOtherCost;
    private final AtomicLong amountLogExportCost;

    /**
     * Uses no alias mutator and a new schema-discovery bucket selector; the cancellation expiry is
     * turned from minutes into milliseconds, e.g. 5 minutes becomes 300000 ms for the result
     * manager.
     */
    public MultiLogSearcher(IndicesManager indicesManager, IndexBucketValidator bucketValidator, SearcherConfig searcherConfig, LICacheConfig.CacheDefine cacheConfig, TopElementsStore<TopElementsString> topPiqlQueries) throws IOException {
        this(indicesManager,
                bucketValidator,
                new WorkerQueryResultManager(TimeUnit.MINUTES.toMillis(searcherConfig.getCancellationExpirationMins())),
                searcherConfig,
                cacheConfig,
                topPiqlQueries,
                null,
                new SchemaDiscoveryCandidateBucketSelector());
    }

    /**
     * Same as the constructor above, but every searcher and message loader also gets the given
     * alias mutator.
     */
    public MultiLogSearcher(IndicesManager indicesManager, IndexBucketValidator bucketValidator, SearcherConfig searcherConfig, LICacheConfig.CacheDefine cacheConfig, TopElementsStore<TopElementsString> topPiqlQueries, AliasQueryMutator aliasQueryMutator) throws IOException {
        this(indicesManager,
                bucketValidator,
                new WorkerQueryResultManager(TimeUnit.MINUTES.toMillis(searcherConfig.getCancellationExpirationMins())),
                searcherConfig,
                cacheConfig,
                topPiqlQueries,
                aliasQueryMutator,
                new SchemaDiscoveryCandidateBucketSelector());
    }

    /**
     * Order matters: queryCache must be set before initQueryResultCacheMetrics, which registers
     * cache gauges only when it is non-null, and all counters must exist before
     * initQueryCostMetrics wraps them in gauges.
     */
    public MultiLogSearcher(IndicesManager indicesManager,
                            IndexBucketValidator bucketValidator,
                            PartialQueryResultManager partialResultManager,
                            SearcherConfig searcherConfig,
                            LICacheConfig.CacheDefine cacheConfig,
                            TopElementsStore<TopElementsString> topPiqlQueries,
                            AliasQueryMutator aliasQueryMutator,
                            SchemaDiscoveryCandidateBucketSelector mlBucketSelector) throws IOException {
        this.searcherConfig = searcherConfig;
        this.indicesManager = indicesManager;
        this.bucketValidator = bucketValidator;
        this.partialResultManager = partialResultManager;

        this.nullableTopPiqlQueries = topPiqlQueries;

        queryCache = initQueryResultsCache(cacheConfig);
        this.aliasQueryMutator = aliasQueryMutator;
        this.mlBucketSelector = mlBucketSelector;
        // The same queue instance goes to the pool and to initQueryMetrics, so the running-queries
        // gauge reports the tasks of this pool.
        PriorityTaskBlockingQueue taskQueue = new PriorityTaskBlockingQueue(256);
        logSearcherThreadPool = new LogSearcherThreadPool(maxConcurrentSearchers(searcherConfig),
                taskQueue, partialResultManager, indicesManager.getMaxOpenSearchers());
        // A static call, so the reopen interval is set on IndicesManager as a class rather than on
        // the indicesManager field.
        IndicesManager.configure(searcherConfig.getMinIndexReopenInterval());
        queryCacheInteractiveHits = new AtomicLong();
        queryCacheInteractiveMisses = new AtomicLong();
        // initQueryMetrics fills this with one histogram per QueryType; execute reads it without a
        // null check, so every query type needs an entry before any task runs.
        this.subqueryTime = new TinyMap<>();
        amountChartCost = new AtomicLong();
        amountMessageCost = new AtomicLong();
        amountEventTypesCost = new AtomicLong();
        amountFacetCost = new AtomicLong();
        amountDashboardCost = new AtomicLong();
        amountScheduledCost = new AtomicLong();
        amountCachePrimingCost = new AtomicLong();
        amountSchemaDiscoveryCost = new AtomicLong();
        amountTestingCost = new AtomicLong();
        amountEventTrendsCost = new AtomicLong();
        amountApiCost = new AtomicLong();
        amountScheduledReportsCost = new AtomicLong();
        amountOtherCost = new AtomicLong();
        amountLogExportCost = new AtomicLong();

        initQueryResultCacheMetrics();
        initQueryMetrics(taskQueue);
        initQueryCostMetrics();
    }

    /**
     * Registers a gauge listing running queries and one processing-time histogram per query type,
     * named from the lowercased enum name, e.g. a type FOO gives "subquery-foo-processing-time".
     */
    private void initQueryMetrics(final PriorityTaskBlockingQueue taskQueue) {
        LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "running-queries", new ThriftBinaryGauge<ArrayList<String>>()
        {
            @Override
            public ArrayList<String> value()
            {
                // Copies the queue's running queries into a new list on each read, so the gauge
                // hands out a snapshot rather than a live view.
                return new ArrayList<String>(taskQueue.runningQueries());
            }
        });

        for (QueryType e : QueryType.values()) {
            this.subqueryTime.put(e,
                    LogInsightMetrics.getInstance().createHistogram(MultiLogSearcher.class,
                            "subquery-" + e.name().toLowerCase() + "-processing-time"));
        }
    }

    /**
     * Pairs each origin counter with a metric name and registers it as "cost-" plus that name,
     * e.g. amountCachePrimingCost becomes "cost-cache-priming"; all fourteen counters are
     * registered.
     */
    private void initQueryCostMetrics() {
        List<Pair<String, AtomicLong>> costCounters =
                Arrays.asList(mkPair("chart", this.amountChartCost),
                        mkPair("message", amountMessageCost),
                        mkPair("event-types", amountEventTypesCost),
                        mkPair("facet", amountFacetCost),
                        mkPair("dashboard", amountDashboardCost),
                        mkPair("scheduled", amountScheduledCost),
                        mkPair("cache-priming", amountCachePrimingCost),
                        mkPair("schema-discovery", amountSchemaDiscoveryCost),
                        mkPair("testing", amountTestingCost),
                        mkPair("event-trends", amountEventTrendsCost),
                        mkPair("api", amountApiCost),
                        mkPair("log-export", amountLogExportCost),
                        mkPair("scheduled-reports", amountScheduledReportsCost),
                        mkPair("other", amountOtherCost));
        // createGauge reads the AtomicLong at each sample, so the gauges track later increments.
        for (Pair<String, AtomicLong> counter : costCounters) {
            createGauge("cost-" + counter.getFirst(), counter.getSecond());
        }
    }

    /**
     * Registered only when the cache exists; each gauge reads the cache's own counter at sample
     * time, and the two interactive gauges read this class's counters.
     */
    private void initQueryResultCacheMetrics() {
        if (queryCache != null) {
            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-hits", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numOfHits();
                }
            });

            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-aligned-hits", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numOfAlignedHits();
                }
            });

            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-partial-hit-misses", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numOfPartialHitMisses();
                }
            });

            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-misses", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numOfMisses();
                }
            });

            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-removals", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numOfRemovals();
                }
            });

            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-entries-in-memory", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numEntriesInMemory();
                }
            });

            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-entries-on-disk", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numEntriesOnDisk();
                }
            });

            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-evictions", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numEvictions();
                }
            });

            LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, "query-cache-put-errors", new Gauge<Long>() {
                @Override
                public Long value() {
                    return queryCache.numPutErrors();
                }
            });

            createGauge("query-cache-interactive-hits", queryCacheInteractiveHits);
            createGauge("query-cache-interactive-misses", queryCacheInteractiveMisses);
        }
    }

    /**
     * Returns null when there is no config or when registration fails, and searches then run
     * uncached. Any cache already registered under the same name is removed first, so building a
     * new searcher replaces the old registration.
     */
    private QueryResultsCache initQueryResultsCache(LICacheConfig.CacheDefine cacheConfig) {
        QueryResultsCache cache = null;
        if (cacheConfig != null) {
            // Without this removal, adding a second cache with the same name to the manager could
            // fail.
            LICacheManager.removeCache(QUERY_CACHE_NAME);
            CacheConfiguration ehcacheConfig = LICacheConfig.cacheDefineToEhcacheConfiguration(cacheConfig);
            ehcacheConfig.setName(QUERY_CACHE_NAME);
            cache = new QueryResultsCache(ehcacheConfig);
            long stalenessMillis = 100;
            try {
                logger.info("Initialized query results cache " +
                    "size = " + ehcacheConfig.getMaxBytesLocalHeap() +
                    ", TTL = " + ehcacheConfig.getTimeToLiveSeconds() +
                    ", persistent = " + ehcacheConfig.isDiskPersistent());
                // enableStatistics runs only after addCache succeeded; if addCache throws, the
                // cache is dropped and statistics are never enabled.
                LICacheManager.addCache(cache);
                // configure isolation level at which statistics are collected for the cache
                cache.enableStatistics(true, LICache.StatisticsAccuracy.NONE, stalenessMillis);
            } catch (LICacheException e) {
                // Dropping the cache here makes serveFromCache report a miss for every key, so a
                // failed cache setup only loses caching, not searching.
                cache = null;
                logger.error("Failed to initialize searcher cache", e);
            }
        }
        return cache;
    }

    /**
     * A pool size below 1 means twice the processor count, at least 2: with 0 configured and 8
     * processors the pool gets 16 threads, with 1 processor it gets 2; a configured 6 is used as
     * is.
     */
    private int maxConcurrentSearchers(SearcherConfig searcherConfig) {
        return searcherConfig.getThreadPoolSize() < 1
                ? Math.max(2, Runtime.getRuntime().availableProcessors() * 2)
                : searcherConfig.getThreadPoolSize();
    }

    /**
     * Caps the number of tasks parallelIndexSearch starts for one query: a throttled count of 10
     * gives 4, a count of 3 gives 3.
     */
    private int maxConcurrentSearchersPerQuery() {
        return Math.min(4, logSearcherThreadPool.getThrottledRunningThreadCount());
    }

    /**
     * Shuts the pool down first, then stops the result manager that queued tasks and pollers rely
     * on.
     */
    @Override
    public void stop() {
        logSearcherThreadPool.shutdown();
        partialResultManager.stop();
    }

    private Pair<String, AtomicLong> mkPair(String name, AtomicLong n) {
        return new Pair<String, AtomicLong>(name, n);
    }

    /**
     * The anonymous gauge keeps a reference to the counter and reads it on every sample.
     */
    private void createGauge(String name, final AtomicLong n) {
        LogInsightMetrics.getInstance().createGauge(MultiLogSearcher.class, name, new Gauge<Long>() {
            @Override
            public Long value() {
                return n.get();
            }
        });
    }
    
	/**
	 * Counts bucket searches actually run for CACHE_PRIMER requests; cache hits are not included.
	 */
	protected long getCachePrimingCost() {
        return amountCachePrimingCost.get();
    }

    public LogSearcherThreadPool getLogSearcherThreadPool() {
        return logSearcherThreadPool;
    }
    
    /**
     * Reports the pool's current running-thread target, which need not equal the configured pool
     * size.
     */
    public int numThreads() {
        return logSearcherThreadPool.getRunningThreadTarget();
    }

    @Override
    public SearchResults search(final QueryRequest request, final long waitMillis) {
        // Checked before parsing, so a cancelled token never registers a result entry or submits
        // tasks.
        if (isCancelled(request.requestToken)) {
            logger.info("The request has been cancelled, token=" + request.requestToken);
            return ErrorUtils.newErroredResult(request.requestToken, ErrorCode.ALREADY_CANCELLED);
        }
        PIQLQuery piql;
        try {
            // Any parse failure becomes a syntax-error result carrying the parser's message;
            // nothing is registered.
            piql = PIQLParser.parse(request.query);
        } catch (Exception e) {
            return ErrorUtils.newErroredResult(request.requestToken, ErrorCode.QUERY_SYNTAX_ERROR, e.getMessage());
        }

        // With GROUP BY the per-bucket limit is Integer.MAX_VALUE; otherwise it is the request's
        // resultsTo, e.g. 100.
        final boolean hasGroupBy = piql.groupByClause != null;
        final int resultLimit = hasGroupBy ? Integer.MAX_VALUE : request.resultsTo;
        ItemFieldExpr indexField = PIQLQueryHelper.extractIndexField(piql);
        // May return null for a standard time range whose constraints were taken out or for an
        // empty range.
        final TimeRange timeRange = extractTimeRange(piql);

        final List<IndexBucket> relevantBuckets;
        try {
            // An IOException here is reported as an IO error for the token before any entry
            // exists.
            relevantBuckets = indicesManager.getRelevantBuckets(timeRange, indexField);
        } catch (IOException e) {
            logger.error("Failed to get relevant buckets for " + request.requestToken, e);
            return ErrorUtils.newErroredResult(request.requestToken, ErrorCode.IO_ERROR, e.getMessage());
        }

        // Only schema-discovery and UI_PIQL origins, with a selector present and an event-type
        // constraint in the first FROM message expression, get bucket filtering; the cast assumes
        // messages has at least one element.
        boolean candidateForEventTypeFilter = mlBucketSelector != null &&
                                              request.clientInfo != null &&
                                              (request.clientInfo.getOrigin() == ClientOrigin.MACHINE_LEARNING_SCHEMA_DISCOVERY
                                               || request.clientInfo.getOrigin() == ClientOrigin.UI_PIQL) &&
                                              SchemaDiscoveryCandidateBucketSelector.hasConstraintOnEventTypeField((IPIQLExpr)piql.fromClause.messages.get(0));

        List<IndexBucket> filteredCandidates = relevantBuckets;
        if (candidateForEventTypeFilter) {
            // The selector works on a HashSet copy and the result is turned into a new list, so
            // bucket order is not kept; sequentialIndexSearch sorts again and parallel search does
            // not depend on order.
            Set<IndexBucket> fileredBucketSet = mlBucketSelector.evaluate((IPIQLExpr)piql.fromClause.messages.get(0), new HashSet<IndexBucket>(relevantBuckets));
            filteredCandidates = new ArrayList<IndexBucket>(fileredBucketSet);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Successfully filter out %d out of %d buckets",
                                           relevantBuckets.size() - filteredCandidates.size(),
                                           relevantBuckets.size()));
            }
        }
        // Built from the raw request priority; searchBucketList builds a second one from the same
        // value for the tasks.
        QueryPriority priority = new QueryPriority(request.priority);
        // Records both bucket counts, e.g. 40 relevant and 12 left after filtering, so the context
        // can report how much the event-type filter removed.
        WorkerSearchContext context = new WorkerSearchContext(piql.toString(),
                                                              request.requestToken,
                                                              QueryType.forQuery(piql),
                                                              priority,
                                                              request.resultsFrom,
                                                              request.resultsTo,
                                                              timeRange,
                                                              request.clientInfo,
                                                              relevantBuckets.size(),
                                                              filteredCandidates.size());

        // The list passed on may be mutated later: cache priming can shrink it, cacheSearch
        // removes cache hits, and sequentialIndexSearch sorts it.
        return searchBucketList(request, waitMillis, piql, filteredCandidates, hasGroupBy, resultLimit, timeRange, context);
    }

    /**
     * Registers the result entry, submits the tasks, then waits up to waitMillis for the first
     * result. An empty bucket list returns empty results without registering anything.
     */
    private SearchResults searchBucketList(QueryRequest request, long waitMillis, PIQLQuery piql, List<IndexBucket> relevantBuckets, boolean hasGroupBy, int resultLimit, TimeRange timeRange, WorkerSearchContext context) {
        logger.info(String.format("Query (token %s) for timeframe %s spans %d buckets",
                request.requestToken,
                timeRange == null ? "null" : timeRange.toString(),
                relevantBuckets.size()));
        if (relevantBuckets.isEmpty()) {
            return LogSearcher.emptyResults(piql);
        }

        String normalizedPiql = piql.toString();

        // The entry must exist before tasks are submitted, because each task treats a missing
        // entry as cancellation and would stop at once.
        PartialQueryResultEntry entry = newPartialResultEntry(request, relevantBuckets, hasGroupBy, resultLimit, normalizedPiql);
        // A token already in use is rejected, so two queries never merge into one entry.
        if (!partialResultManager.insertEntry(entry, request.requestToken)) {
            return ErrorUtils.newErroredResult(request.requestToken, ErrorCode.REQUEST_TOKEN_ALREADY_EXISTS);
        }
        submitSearchTasks(normalizedPiql, piql, resultLimit, relevantBuckets, timeRange, waitMillis, request.requestToken, new QueryPriority(request.priority), request.clientInfo, context);
        // Reuses the follow-up path, so the first response carries the same more-to-follow flag
        // and first-response notification as later polls.
        FollowupResults results = getMoreResults(new MoreResultsRequest().setToken(request.requestToken).setTerminate(false), waitMillis);
        // A null request means waitForResult found no entry for the token, which is reported as a
        // cancelled query.
        if (results.request != null) {
            return results.results;
        } else {
            return ErrorUtils.newErroredResult(request.requestToken, ErrorCode.ALREADY_CANCELLED);
        }
    }

    /**
     * The entry's request covers results 1 to resultLimit of the normalized query; being
     * protected, subclasses can return another entry for the same arguments.
     */
    protected PartialQueryResultEntry newPartialResultEntry(QueryRequest request, List<IndexBucket> relevantBuckets, boolean hasGroupBy, int resultLimit, String normalizedPiql) {
        return new PartialQueryResultEntry(
                new SearchRequest()
                        .setQuery(normalizedPiql)
                        .setResultsFrom(1)
                        .setResultsTo(resultLimit),
                !hasGroupBy,
                new QueryStatusInfo(System.currentTimeMillis()),
                request.clientInfo,
                relevantBuckets.size());
    }

    /**
     * Records the query for top-query tracking, lets cache priming narrow or reject the bucket
     * list, then runs aggregation queries in parallel and all others one bucket at a time.
     */
    protected void submitSearchTasks(
            final String query,
            PIQLQuery piql,
            int resultsTo,
            List<IndexBucket> buckets,
            TimeRange timeRange,
            long waitMillis,
            String token,
            QueryPriority priority,
            ClientInfo clientInfo,
            WorkerSearchContext context) {

        // Runs before any rejection below, so a cache-priming query that is rejected is still
        // counted as a top query.
        updateTopQueries(piql, buckets, priority);
        // A rejected cache-priming query has its entry cancelled; the caller's wait then finds no
        // entry and reports it as cancelled.
        if (!adjustSearchForCachePriming(query, piql, buckets, timeRange, token, clientInfo)) {
            partialResultManager.cancel(token);
            return;
        }
        // Derived again from piql; search derives the same type for the context.
        QueryType qt = QueryType.forQuery(piql);
        if (qt.isAggregationQuery()) {
            parallelIndexSearch(buckets, query, resultsTo, resultsTo, waitMillis, token, priority, clientInfo, qt, context);
        } else {
            sequentialIndexSearch(buckets, query, piql, resultsTo, waitMillis, token, priority, clientInfo, qt, context);
        }
    }

    /**
     * Tracks a query only when it spans at least 3 buckets, has priority above -10 and a store
     * exists: 2 buckets or priority -10 are skipped, 3 buckets at -9 are tracked.
     */
    private void updateTopQueries(PIQLQuery piql, List<IndexBucket> buckets, QueryPriority priority) {
        // Only track queries that span several buckets and are not of very low priority
        if (buckets.size() >= 3 && priority.getPriority() > -10 && nullableTopPiqlQueries != null) {
            // Stored in the cache-normalized form, so the store counts the query text as produced
            // by normalizeQueryForCaching.
            String normalizedQuery = PIQLQueryHelper.normalizeQueryForCaching(piql.toString());
            nullableTopPiqlQueries.add(new TopElementsString(normalizedQuery));
        }
    }

    /**
     * Applies only to CACHE_PRIMER requests spanning more than one bucket. A standard range is
     * narrowed to the one bucket whose time range equals the query's, and fails if there is none.
     * A query left with more than one bucket is rejected. Returning false makes the caller cancel
     * the token.
     */
    private boolean adjustSearchForCachePriming(String query, PIQLQuery piql, List<IndexBucket> buckets, TimeRange timeRange, String token, ClientInfo clientInfo) {
        if (clientInfo != null && clientInfo.origin == ClientOrigin.CACHE_PRIMER && buckets.size() > 1) {
            // Evaluated once and reused in the log choice below.
            boolean standard = PIQLQueryHelper.isStandardTimeRange(piql);
            if (standard) {
                IndexBucket targetBucket = null;
                // Takes the first bucket whose range equals the query range exactly, e.g. query
                // range [0, 3600000] with buckets [0, 3600000] and [3600001, 7200000] keeps only
                // the first.
                for (IndexBucket bucket : buckets) {
                    if (bucket.timeRange.equals(timeRange)) {
                        targetBucket = bucket;
                        break;
                    }
                }
                if (targetBucket == null) {
                    logger.warn(String.format("standard cache priming query (token %s) has no buckets in timeframe", token));
                    return false;
                }
                // Mutates the caller's list in place, so the tasks later see only the target
                // bucket; the list must be mutable.
                buckets.clear();
                buckets.add(targetBucket);
            }
            // Reached with more than one bucket only when the time range is not standard, because
            // a standard range has just been narrowed to one bucket.
            if (buckets.size() > 1) {
                String msg = "Query '" + query + "' (token " + token + ") spans multiple buckets; " +
                        "expected one bucket for time range " + timeRange + " but found " + buckets.size();
                if (standard) {
                    logger.warn("Rejecting standard cache-priming query: " + msg + ": " + buckets);
                } else {
                    logger.info("Rejecting non-standard cache-priming query: " + msg);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when a standard-range query has no extractable range or when the range is
     * empty, a copy of ALL_TIME when the query has no time filter, and otherwise the extracted
     * range.
     */
    protected TimeRange extractTimeRange(PIQLQuery piql) {
        TimeRange timeRange = PIQLQueryHelper.extractTimeRange(piql);
        // Both null cases depend on isStandardTimeRange: standard gives null, anything else gives
        // all time.
        if (timeRange == null) {
            if (PIQLQueryHelper.isStandardTimeRange(piql)) {
                return null; // this query has all time-based constraints taken out of the piql query
            }
            // no time filter: search over all time
            return new TimeRange(ALL_TIME);
        }
        // Trimming applies only to standard ranges and is done before the emptiness check, which
        // looks at the same timeRange object.
        if (PIQLQueryHelper.isStandardTimeRange(piql)) {
            PIQLQueryHelper.trimTimeRange(piql, timeRange.getFrom(), timeRange.getTo());
        }
        // An empty range gives null, like the stripped standard case, rather than ALL_TIME.
        if (PIQLQueryHelper.emptyTimeRange(timeRange)) {
            return null;
        }
        return timeRange;
    }

    /**
     * Waits up to waitMillis for the token's entry; with no entry both parts of the returned pair
     * are null, which searchBucketList reads as cancellation.
     */
    @Override
    public FollowupResults getMoreResults(final MoreResultsRequest request, long waitMillis) {
        // Each poll returns the entry's current merged result, not only what changed since the
        // last poll.
        final PartialQueryResultEntry e = partialResultManager.waitForResult(request.getToken(), waitMillis);
        if (e == null) {
            return new FollowupResults(null, null);
        }

        SearchResults r = e.getCurrentResult();
        // moreToFollow is set only while the manager still holds the token; once it does not, the
        // caller gets the last result without that flag.
        if (partialResultManager.exists(request.getToken())) {
            r.setMoreToFollow(true);
        }

        // Runs on every poll, so the pool is told each time the result already has messages or
        // groups.
        checkHasResponded(r);
        return new FollowupResults(e.getRequest(), r);
    }

    // Notify the thread pool once the results contain any messages or groups
    private void checkHasResponded(final SearchResults r) {
        // Tells the pool it responded once a result has at least one message id or group value.
        // Any exception from inspecting the result is logged here and never reaches the caller.
        try {
            if (r != null) {
                if ((r.getMessageResults() != null && r.getMessageResults().getMsgIdsSize() > 0)
                        || (r.getGroupResults() != null && r.getGroupResults().getGroupByValuesSize() > 0)) {
                    logSearcherThreadPool.responded();
                }
            }
        } catch (Exception ex) {
            logger.error("Exception while checking results for first response", ex);
        }
    }

    /**
     * Orders buckets newest first: later end time first, ties broken by later start, e.g. [10, 20]
     * before [5, 20], and [5, 30] before both.
     */
    private static final Comparator<IndexBucket> INDEX_BUCKET_TIME_DESC_COMPARATOR = new Comparator<IndexBucket>() {
        @Override
        public int compare(IndexBucket b1, IndexBucket b2) {
            TimeRange r1 = b1.timeRange;
            TimeRange r2 = b2.timeRange;
            if (r1.getTo() > r2.getTo()) {
                return -1;
            } else if (r1.getTo() < r2.getTo()) {
                return 1;
            } else if (r1.getFrom() > r2.getFrom()) {
                return -1;
            } else if (r1.getFrom() < r2.getFrom()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Orders buckets oldest first: earlier start first, ties broken by earlier end, e.g. [0, 10]
     * before [0, 15], and both before [5, 8].
     */
    private static final Comparator<IndexBucket> INDEX_BUCKET_TIME_ASC_COMPARATOR = new Comparator<IndexBucket>() {
        @Override
        public int compare(IndexBucket b1, IndexBucket b2) {
            TimeRange r1 = b1.timeRange;
            TimeRange r2 = b2.timeRange;
            if (r1.getFrom() < r2.getFrom()) {
                return -1;
            } else if (r1.getFrom() > r2.getFrom()) {
                return 1;
            } else if (r1.getTo() < r2.getTo()) {
                return -1;
            } else if (r1.getTo() > r2.getTo()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Returns {@code true} if a search was attempted (including the case where a cache hit also
     * occurred). Returns {@code false} if the query was cancelled.
     */
    protected boolean doSearchOnIndexBucket(
            final int subId,
            IndexBucket bucket,
            QueryResultsKey key,
            String query,
            int resultsTo,
            long waitMillis,
            String token,
            QueryPriority priority,
            ClientInfo clientInfo,
            WorkerSearchContext context) throws IOException {
        // Start of the reader-acquire timing reported to the context; search time is measured from
        // the acquire timestamp below.
        long startTs = System.nanoTime();
        BucketReader br = null;
        try {
            boolean acquiredNonBlocking = true;
            // Fast path: try to obtain a reader without blocking
            br = indicesManager.tryAcquireBucketReader(bucket.bucketId);
            // A null or unusable reader from the non-blocking attempt falls through to a blocking
            // acquire.
            if (br == null || !br.usable()) {
                // Slow path: wait for the reader since we need the full result.
                acquiredNonBlocking = false;
                try {
                    // blocked and unblocked bracket the wait, and unblocked sits in a finally so
                    // the pair stays balanced even when acquireBucketReader throws.
                    logSearcherThreadPool.blocked();
                    br = indicesManager.acquireBucketReader(bucket.bucketId);
                } finally {
                    logSearcherThreadPool.unblocked();
                }
            }

            long acquireSearcherTs = System.nanoTime();
            // Reports whether the reader came without blocking, whether a new reader was opened,
            // and the milliseconds spent getting it.
            context.onTaskAcquiredSearcher(subId, bucket, acquiredNonBlocking, br.openedNew, TimeUnit.NANOSECONDS.toMillis(acquireSearcherTs - startTs));
            // Checked after the possibly long acquire. Returning false makes execute finish the
            // query instead of submitting more tasks, and the reader is still released in the
            // finally below.
            if (isCancelled(token) || !partialResultManager.exists(token)) {
                logger.info(String.format("Query (token %s) was cancelled for bucket %s", token, bucket.toString()));
                return false;
            }
            // An unusable reader after the blocking acquire skips this bucket but returns true, so
            // the query goes on to the next bucket.
            if (!br.usable()) {
                logger.info(String.format("Query (token %s) attempted with unusable bucket reader %s", token, bucket.toString()));
                // Return true here to indicate we don't need to cancel other results
                return true;
            }
            // A key generation of -1 marks the active bucket, which serveFromCache always treats
            // as a miss; here the key gets the searcher's real generation, e.g. -1 becomes 57, and
            // the cache is tried again with it.
            boolean isActive = key != null && key.indexGenver == -1;
            if (isActive) {
                // Invalidated before its generation is read, so the generation in the new key
                // belongs to this invalidated searcher.
                br.searcher.invalidate(); // invalidate the searcher, once and for all for this instance
                key = key.changeGeneration(br.searcher.getGenver());
                // On a hit the cached result has been merged into the entry and no search runs, so
                // no cost counter is incremented.
                Pair<Boolean, SearchResults> ret = serveFromCache(key, resultsTo, token, clientInfo);
                if (ret.getFirst()) {
                    context.onTaskCacheHit(subId, bucket, ret.getSecond());
                    return true; // No need to actually search on this bucket
                }
            }

            // Builds a per-bucket searcher that shares the pool, cache, result manager and alias
            // mutator; useSearcher is a hook that does nothing here.
            LogSearcher searcher = newLogSearcher(br.searcher, br.repoReader, partialResultManager, bucket);
            useSearcher(br.searcher);

            // Counted only when a real search follows; every cache-hit path has returned by now.
            incrementCostCounters(clientInfo);
            // Same origin test as in search, but without the event-type constraint check, so any
            // schema-discovery or UI_PIQL search can record tokens.
            boolean candidateForEventTypeFilter =
                     mlBucketSelector != null && clientInfo != null &&
                     (clientInfo.getOrigin() == ClientOrigin.MACHINE_LEARNING_SCHEMA_DISCOVERY ||
                      clientInfo.getOrigin() == ClientOrigin.UI_PIQL);
            // Loads and records the event_type tokens of a non-active bucket once per bucket UUID;
            // search later uses these records to filter buckets.
            if (candidateForEventTypeFilter && !isActive && !mlBucketSelector.isRecordedEventTypes(bucket.bucketId.getUuid())) {
                Set<String> eventTypes = IndexFieldLoader.loadTokens(bucket.bucketId.getUuid(),
                                                                     br.searcher.getReader(),
                                                                     Fields.fieldNameFromMessageField("event_type"));
                mlBucketSelector.recordEventTypes(bucket.bucketId.getUuid(), eventTypes);
            }
            // Searches results 1 to resultsTo of this bucket. The searcher was given
            // partialResultManager, and its return value is only passed to the context here.
            SearchResults result = searcher.search(new QueryRequest(query, token, 1, resultsTo, priority.getPriority(), clientInfo), waitMillis);
            long finishSearchTs = System.nanoTime();
            context.onTaskSearchComplete(subId, bucket, TimeUnit.NANOSECONDS.toMillis(finishSearchTs - acquireSearcherTs), result);
        } finally {
            // Runs on every path, including the early returns and exceptions, so each acquired
            // reader is released once.
            if (br != null) {
                indicesManager.releaseBucketReader(br);
            }
        }
        return true;
    }

    /**
     * Merges an empty message result with progress 0.0 and the given range into the entry, moving
     * the reported finalized range forward without adding messages.
     */
    protected QueryProgress updateFinalizedTimeRange(String token, TimeRange tr) {
        MessageSearchResults results = new MessageSearchResults()
                .setMatchingTerms(new TinySet<>())
                .setTotalHits(0L)
                .setMsgIds(new ArrayList<>());
        QueryProgress progress = new QueryProgress(0.0, tr);
        partialResultManager.updateResult(token, new SearchResults().setMessageResults(results), progress);
        return progress;
    }

    /**
     * Tries the cache for each bucket before any task starts. Hits are merged into the entry,
     * reported to the context and removed from the list, so only misses remain to be searched. The
     * list must be mutable.
     */
    private void cacheSearch(List<IndexBucket> buckets, String query, int resultsTo, String requestToken, ClientInfo clientInfo, WorkerSearchContext context) {
        ListIterator<IndexBucket> bucketIter = buckets.listIterator();
        while (bucketIter.hasNext()) {
            IndexBucket currentBucket = bucketIter.next();
            // Built from the query and this bucket; for the active bucket the key gets generation
            // -1 and serveFromCache reports a miss without touching the cache.
            QueryResultsKey key = QueryResultsKey.constructKey(query, currentBucket);
            try {
                // misses are not counted here; buckets that miss are searched later, which counts them
                Pair<Boolean, SearchResults> ret = serveFromCacheWithoutCountingMisses(key, resultsTo, requestToken, clientInfo);
                // Removing through the iterator keeps the loop valid while it shrinks the caller's
                // list.
                if (ret.getFirst()) {
                    bucketIter.remove();
                    context.onBucketInitialCacheHit(currentBucket, ret.getSecond());
                }
            } catch (Exception ex) {
                // A failed lookup is only logged; the bucket stays in the list and is searched
                // normally.
                logger.error(String.format("Exception while serving results from cache for key %s", key), ex);
            }
        }
    }

    /**
     * Sorts buckets in the query's timestamp order and submits only the first bucket. Each task
     * then submits the next from its finally block, so at most one task of the query runs at a
     * time.
     */
    private void sequentialIndexSearch(
            List<IndexBucket> buckets,
            String query,
            PIQLQuery piql,
            int resultsTo,
            long waitMillis,
            String requestToken,
            QueryPriority priority,
            ClientInfo clientInfo,
            QueryType queryType,
            WorkerSearchContext context) {

        // The sort direction must match the query's, because the stop test in
        // submitNextTaskIfNecessary relies on later buckets being no better than earlier ones.
        boolean sortTimestampDesc = PIQLQueryHelper.sortByTimestampDesc(piql);
        if (sortTimestampDesc) {
            Collections.sort(buckets, INDEX_BUCKET_TIME_DESC_COMPARATOR);
        } else {
            Collections.sort(buckets, INDEX_BUCKET_TIME_ASC_COMPARATOR);
        }
        // Starting cutoffs: 0 for descending, which passes the stop test for any bucket ending at
        // or after 0, and Long.MAX_VALUE for ascending, which passes for every bucket.
        long worstTime = sortTimestampDesc ? 0 : Long.MAX_VALUE;

        // The iterator is handed from task to task, and only one task of this query uses it at a
        // time.
        Iterator<IndexBucket> bucketIter = buckets.iterator();

        // With an empty list nothing is submitted and the query is not marked complete here.
        if (bucketIter.hasNext()) {
            IndexBucket nextBucket = bucketIter.next();
            SequentialIndexSearchTask task = new SequentialIndexSearchTask(query, resultsTo, waitMillis,
                    requestToken, sortTimestampDesc, priority, clientInfo, queryType, nextBucket, bucketIter,
                    worstTime, context);
            // The first task takes the head bucket; later tasks are created in
            // submitNextTaskIfNecessary.
            logSearcherThreadPool.submit(task);
        }
    }

    /**
     * Marks the entry complete and tells the pool the query finished; each finishing path calls
     * this once per query.
     */
    private void markResultComplete(String token) {
        partialResultManager.setResultComplete(token);
        logSearcherThreadPool.finishQuery(token);
        logger.info("Finished running query " + token);
    }

    /**
     * Once the entry holds at least resultsTo messages, the timestamp of the last message is taken
     * as the cutoff. Descending keeps the larger of old and new cutoff, ascending the smaller.
     * With fewer messages the cutoff stays unchanged.
     */
    private long worstTimeSoFar(long worstTimestamp, String requestToken, int resultsTo, boolean sortTimestampDesc) {
        PartialQueryResultEntry entry = partialResultManager.peekResult(requestToken);
        if (entry != null && entry.result != null) {
            MessageSearchResults msgs = entry.result.getMessageResults();
            if (msgs != null) {
                // E.g. resultsTo 50 with 50 messages, descending, last message at 1200 and old
                // cutoff 0, gives a cutoff of 1200.
                if (msgs.getMsgIdsSize() >= resultsTo) {
                    MessageIdTimestamp msg = msgs.getMsgIds().get(msgs.getMsgIdsSize() -
                            1);
                    if (sortTimestampDesc) {
                        if (worstTimestamp < msg.getTimestamp()) {
                            worstTimestamp = msg.getTimestamp();
                        }
                    } else {
                        if (worstTimestamp > msg.getTimestamp()) {
                            worstTimestamp = msg.getTimestamp();
                        }
                    }
                }
            }
        }
        return worstTimestamp;
    }

    /**
     * Factory for the per-bucket searcher; being protected, subclasses can supply another
     * LogSearcher for the same reader.
     */
    protected LogSearcher newLogSearcher(
            IndexDirectorySearcher ids,
            RepositoryReader repoReader,
            PartialQueryResultManager partialResultManager,
            IndexBucket bucket) throws IOException {
        return new LogSearcher(logSearcherThreadPool, ids, repoReader, bucketValidator, partialResultManager,
                queryCache, bucket, PIQL_PARSER_FACTORY.create(), new LogQueryParserFactory(searcherConfig),
                aliasQueryMutator);
    }

    /**
     * Called with each searcher just before a bucket search; it does nothing here.
     */
    protected void useSearcher(IndexDirectorySearcher searcher) throws IOException {
    }

    /**
     * Adds one to exactly one counter per bucket search. A missing client or origin counts as
     * UNKNOWN, and origins without their own case, such as UI_PIQL, count as other.
     */
    private void incrementCostCounters(ClientInfo clientInfo) {
        // Queries of unknown origin are counted as other cost

        ClientOrigin origin = ClientOrigin.UNKNOWN;
        if (clientInfo != null && clientInfo.getOrigin() != null) {
            origin = clientInfo.getOrigin();
        }

        // Each named case breaks after its increment, so only the UNKNOWN case falls through.
        switch (origin) {
        case UI_MAIN_CHART:
            this.amountChartCost.incrementAndGet();
            break;
        case UI_MESSAGE_LIST:
            this.amountMessageCost.incrementAndGet();
            break;
        case UI_EVENT_TYPES:
            this.amountEventTypesCost.incrementAndGet();
            break;
        case UI_FACET:
            this.amountFacetCost.incrementAndGet();
            break;
        case UI_DASHBOARD:
            this.amountDashboardCost.incrementAndGet();
            break;
        case SCHEDULED_QUERY_SERVICE:
            this.amountScheduledCost.incrementAndGet();
            break;
        case CACHE_PRIMER:
            this.amountCachePrimingCost.incrementAndGet();
            break;
        case MACHINE_LEARNING_SCHEMA_DISCOVERY:
            this.amountSchemaDiscoveryCost.incrementAndGet();
            break;
        case TESTING:
            this.amountTestingCost.incrementAndGet();
            break;
        case EVENT_TRENDS:
            this.amountEventTrendsCost.incrementAndGet();
            break;
        case API_QUERY:
            this.amountApiCost.incrementAndGet();
            break;
        case LOG_EXPORT:
            this.amountLogExportCost.incrementAndGet();
            break;
        case SCHEDULED_REPORTS_SERVICE:
            this.amountScheduledReportsCost.incrementAndGet();
            break;
        // Falls through into default, so an unknown origin both logs a warning and counts as other
        // cost.
        case UNKNOWN:
            logger.warn("Query origin is unknown");
        default:
            this.amountOtherCost.incrementAndGet();
            break;
        }
    }

    /**
     * One subquery of one query on one bucket, run by the pool as a prioritized callable. It tries
     * the cache, searches on a miss, records timing, then either finishes the query or lets the
     * subclass submit the next bucket from the shared iterator.
     */
    private abstract class IndexSearchTask extends PriorityTask implements Callable<Integer> {
        final String token;

        final int subId;
        final String query;
        final int resultsTo;
        final long waitMillis;
        final QueryPriority priority;
        final ClientInfo clientInfo;
        final QueryType queryType;
        final IndexBucket currentBucket;
        final Iterator<IndexBucket> bucketIter;
        final WorkerSearchContext context;
        /**
         * Set at construction; call uses the gap to startedTime as the time spent waiting in the
         * queue.
         */
        final long submittedTime;
        /**
         * Written by call before execute, and read in execute's finally for the execution time.
         */
        long startedTime;

        public IndexSearchTask(
                final String query,
                final int resultsTo,
                final long waitMillis,
                final String token,
                final QueryPriority priority,
                final ClientInfo clientInfo,
                final QueryType queryType,
                final IndexBucket currentBucket,
                final Iterator<IndexBucket> bucketIter,
                final int subId,
                WorkerSearchContext context) {
            // Registers the token, subquery id and priority with the pool's task base class.
            super(token, subId, priority);
            this.token = token;
            this.subId = subId;
            this.query = query;
            this.resultsTo = resultsTo;
            this.waitMillis = waitMillis;
            this.priority = priority;
            this.clientInfo = clientInfo;
            this.queryType = queryType;
            this.currentBucket = currentBucket;
            this.bucketIter = bucketIter;
            this.context = context;
            this.submittedTime = System.nanoTime();
            // Runs in the constructor, so a task is reported as submitted as soon as it is built.
            this.context.onTaskSubmitted(subId, currentBucket);
        }

        /**
         * A task counts as cancelled when the cancellation manager says so or when the token's
         * result entry is gone.
         */
        @Override
        public boolean isCancelled() {
            return LogSearchWorkerCancellationManager.getInstance().isCancelled(token) ||
                    !MultiLogSearcher.this.partialResultManager.exists(token);
        }

        /**
         * Reports the queue wait in milliseconds, e.g. submitted at 1,000,000,000 ns and started
         * at 1,500,000,000 ns gives 500 ms, then runs execute and always returns 0.
         */
        @Override
        public Integer call() throws IOException {
            this.startedTime = System.nanoTime();
            long blocked = TimeUnit.NANOSECONDS.toMillis(startedTime - submittedTime);
            context.onTaskStarted(this.subId, this.currentBucket, blocked);
            if (logger.isDebugEnabled()) {
                logger.debug("Start running subquery " + token + '-' + subId + " on bucket " + currentBucket.bucketId.getUuid());
            }
            // IOExceptions from execute propagate out of call after its finally block has
            // submitted the next task or finished the query.
            execute();
            return 0;
        }

        /**
         * Executes the task, then either submits the next task or finishes the query if it was cancelled.
         */
        private void execute() throws IOException {
            // Wall-clock start for the per-type histogram; the execution time reported in finally
            // uses startedTime instead.
            long startTime = System.currentTimeMillis();
            boolean cancelled = false;
            String cacheResult = "hit";
            try {
                // A detected cancellation is only recorded in the flag; the finally block then
                // finishes the query instead of submitting the next task.
                if (this.isCancelled()) {
                    logger.info(String.format("Query (token %s) was cancelled", this.token));
                    cancelled = true;
                }
                // A false return from the status update is handled the same way as a cancellation.
                if (!MultiLogSearcher.this.partialResultManager.setQueryStatus(token, false)) {
                    logger.info(String.format("Query (token %s) failed to update query status to pending:false", this.token));
                    cancelled = true;
                }
                // For the active bucket this key has generation -1, so the lookup below always
                // misses and doSearchOnIndexBucket tries the cache again with the real generation.
                QueryResultsKey key = QueryResultsKey.constructKey(query, currentBucket);
                // A hit here has already merged the cached result into the entry.
                Pair<Boolean, SearchResults> ret = MultiLogSearcher.this.serveFromCache(key, resultsTo, token, clientInfo);
                // cacheResult ends as "hit", "miss", or "skipped" for the active bucket; it is
                // only used in the debug log.
                if (!ret.getFirst()) {
                    cacheResult = "miss";
                    if (key.indexGenver == -1) {
                        // No caching of results on the active bucket
                        cacheResult = "skipped";
                        context.onTaskCacheMissActiveBucket(this.subId, this.currentBucket);
                    } else {
                        context.onTaskCacheMiss(this.subId, this.currentBucket);
                    }
                    // A false return means the query was found cancelled after the reader was
                    // acquired.
                    if (!MultiLogSearcher.this.doSearchOnIndexBucket(this.subId, currentBucket, key, query, resultsTo, waitMillis,
                            token, priority, clientInfo, context)) {
                        logger.info(String.format("Query (token %s) failed to search on bucket %s", this.token, currentBucket.toString()));
                        cancelled = true;
                    }
                } else {
                    context.onTaskCacheHit(this.subId, this.currentBucket, ret.getSecond());
                }
                // Elapsed time covers the cache lookup and any search, in milliseconds.
                long elapsed = (System.currentTimeMillis() - startTime);
                // Never null, because initQueryMetrics stored a histogram for every query type.
                Histogram histogram = MultiLogSearcher.this.subqueryTime.get(queryType);
                histogram.update(elapsed);
                if (logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    String origin = "unknown";
                    if (clientInfo != null && clientInfo.getOrigin() != null) {
                        origin = clientInfo.getOrigin().toString();
                    }
                    sb.append("Finished running ").append(queryType).append(" subquery ").append(token).append('-').append(subId).append(" on bucket ").append(currentBucket.bucketId.getUuid()).append(" originating from ").append(origin).append(" in ").append(elapsed).append(" ms; was cache ").append(cacheResult);
                    logger.debug(sb.toString());
                }

                // The histogram already includes this sample when the test runs.
                if (exceptionallySlow(histogram, elapsed)) {
                    logger.warn("Slow " + queryType + " subquery detected: " + token + '-' + subId + " on bucket " + currentBucket.bucketId.getUuid() + " took " + elapsed + " ms");
                }
            } finally {
                // Runs even when the search throws, so the context always gets a finished event
                // and the query either advances or finishes.
                long executionTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedTime);
                context.onTaskFinished(this.subId, this.currentBucket, executionTime);
                // Cancelled tasks finish the query rather than submitting more work.
                if (cancelled) {
                    finishQuery();
                } else {
                    // A failure to submit is logged and rethrown, so the pool sees the error.
                    try {
                        submitNextTaskIfNecessary();
                    } catch (RuntimeException e) {
                        logger.error("Failed to submit next task for query (token " + token + ")", e);
                        throw e;
                    }
                }
            }
        }

        /**
         * Flags a subquery only after more than 100 samples and when it exceeds the mean by three
         * standard deviations, e.g. mean 40 ms and deviation 10 ms flags anything over 70 ms.
         */
        private boolean exceptionallySlow(Histogram histogram, long elapsed) {
            return histogram.count() > 100 && elapsed > histogram.mean() + 3.0 * histogram.stdDev();
        }

        /**
         * Called from execute's finally when the task was not cancelled; it must either submit a
         * next task or complete the query.
         */
        abstract void submitNextTaskIfNecessary();

        /**
         * Called from execute's finally when the task was cancelled.
         */
        abstract void finishQuery();
    }

    /**
     * Chains one task per bucket in sorted order, carrying the cutoff timestamp from each task to
     * the next so the chain can stop early.
     */
    private class SequentialIndexSearchTask extends IndexSearchTask {
        private final boolean sortTimestampDesc;
        /**
         * The cutoff carried forward; worstTimeSoFar only moves it toward more restrictive values.
         */
        private long worstTime;

        public SequentialIndexSearchTask(
                final String query,
                final int resultsTo,
                final long waitMillis,
                final String token,
                final boolean sortTimestampDesc,
                final QueryPriority priority,
                final ClientInfo clientInfo,
                final QueryType queryType,
                final IndexBucket currentBucket,
                final Iterator<IndexBucket> bucketIter,
                final long worstTime,
                WorkerSearchContext context) {
            // Each task gets a new subquery id from the pool, so ids are unique per task, not per
            // query.
            super(query, resultsTo, waitMillis, token, priority, clientInfo, queryType, currentBucket, bucketIter,
                                    logSearcherThreadPool.nextSubQueryId(), context);
            this.sortTimestampDesc = sortTimestampDesc;
            this.worstTime = worstTime;
        }

        /**
         * Refreshes the cutoff, then submits the next bucket only if it can still hold messages
         * within the cutoff. Otherwise, or on any exception, the finally block finishes the query.
         * Because the buckets are sorted, a skipped bucket means every later one would also be
         * skipped.
         */
        @Override
        void submitNextTaskIfNecessary() {
            boolean submitted = false;
            try {
                // Reads the entry after this bucket's result was merged, so the cutoff includes
                // it.
                worstTime = worstTimeSoFar(worstTime, token, resultsTo, sortTimestampDesc);

                if (bucketIter.hasNext()) {
                    IndexBucket nextBucket = bucketIter.next();
                    // Descending keeps the bucket if the cutoff is at or before its end, ascending
                    // if the cutoff is at or after its start, e.g. descending cutoff 1200 with
                    // next bucket [800, 1100] stops the chain.
                    if ((!sortTimestampDesc || worstTime <= nextBucket.timeRange.getTo())
                            && (sortTimestampDesc || worstTime >= nextBucket.timeRange.getFrom())) {

                        // Marks as final the span the remaining buckets cannot reach: descending
                        // with next bucket ending at 1099 gives [1100, Long.MAX_VALUE], ascending
                        // with next start 500 gives [Long.MIN_VALUE, 499].
                        TimeRange tr = new TimeRange(Long.MIN_VALUE, Long.MAX_VALUE);
                        if (sortTimestampDesc) {
                            tr.setFrom(nextBucket.timeRange.getTo() + 1);
                        } else {
                            tr.setTo(nextBucket.timeRange.getFrom() - 1);
                        }
                        // Reported before the next search starts, so pollers see the finalized
                        // span grow one bucket at a time.
                        updateFinalizedTimeRange(token, tr);

                        // The next task shares the same iterator, already moved past nextBucket.
                        SequentialIndexSearchTask nextTask = new SequentialIndexSearchTask(
                                query,
                                resultsTo,
                                waitMillis,
                                token,
                                sortTimestampDesc,
                                priority,
                                clientInfo,
                                queryType,
                                nextBucket,
                                bucketIter,
                                worstTime,
                                context);
                        logSearcherThreadPool.submit(nextTask);
                        submitted = true;
                    }
                }
            } finally {
                // Covers both the stop test and an exception before submission, so the query
                // always completes when the chain ends.
                if (!submitted) {
                    finishQuery();
                }
            }
        }

        /**
         * Reports the whole timeline as finalized, then completes the context and the entry in a
         * finally, so completion happens even if the update throws.
         */
        @Override
        void finishQuery() {
            try {
                // The full range tells pollers nothing further will arrive.
                updateFinalizedTimeRange(token, new TimeRange(Long.MIN_VALUE, Long.MAX_VALUE));
            } finally {
                context.onSearchComplete();
                markResultComplete(token);
            }
        }
    }

    /**
     * Several tasks of one query run at once and pull buckets from a shared iterator; a shared
     * counter makes sure exactly one task completes the query.
     */
    private class ParallelIndexSearchTask extends IndexSearchTask {
        private final int resultLimit;
        /**
         * Starts at the number of buckets left to search, and each finished task takes one off;
         * reaching exactly zero is the signal to complete.
         */
        private final AtomicInteger countDown;

        public ParallelIndexSearchTask(
                final String query,
                final int resultsTo,
                final int resultLimit,
                final long waitMillis,
                final String token,
                final QueryPriority priority,
                final ClientInfo clientInfo,
                final QueryType queryType,
                final IndexBucket currentBucket,
                final Iterator<IndexBucket> bucketIter,
                final AtomicInteger countDown,
                WorkerSearchContext context) {
            super(query, resultsTo, waitMillis, token, priority, clientInfo, queryType, currentBucket, bucketIter,
                    logSearcherThreadPool.nextSubQueryId(), context);
            this.resultLimit = resultLimit;
            this.countDown = countDown;
        }

        @Override
        void submitNextTaskIfNecessary() {
            // The decrement comes before taking a new bucket. While unclaimed buckets remain the
            // count stays above zero, because the count began at the bucket total.
            int c = countDown.decrementAndGet();

            ParallelIndexSearchTask nextTask = null;
            // Every task of the query shares this iterator, so hasNext and next must run under the
            // same lock.
            synchronized (bucketIter) {
                if (bucketIter.hasNext()) {
                    IndexBucket nextBucket = bucketIter.next();
                    nextTask = new ParallelIndexSearchTask(query, resultsTo, resultLimit, waitMillis,
                            token, priority, clientInfo, queryType, nextBucket, bucketIter, countDown, context);
                }
            }
            // Submission happens outside the lock, so the lock is held only for taking the bucket.
            if (nextTask != null) {
                logSearcherThreadPool.submit(nextTask);
            } else if (c <= 0 && c == 0) {
                // Only the task that brings the count down to zero completes the query
                context.onSearchComplete();
                markResultComplete(token);
            }
        }

        /**
         * On cancellation the counter is driven down to zero or below, so tasks still running
         * never see exactly zero. This task completes the query only if its own last decrement
         * landed on zero.
         */
        @Override
        void finishQuery() {
            int c;
            // E.g. with count 5 this yields 4, 3, 2, 1, 0 and this task completes the query; if
            // another task drained it first, c is negative and nothing happens.
            while ((c = countDown.decrementAndGet()) > 0) {
            }
            // A negative result means another task already completed or drained the query.
            if (c == 0) {
                context.onSearchComplete();
                markResultComplete(token);
            }
        }
    }

    /**
     * Serves cache hits first, then starts up to maxConcurrentSearchersPerQuery tasks, each on one
     * bucket. Each finished task pulls at most one more bucket, e.g. 10 buckets with 3 hits and 4
     * threads gives a count of 7, 4 starting tasks, and 7 searches in all.
     */
    private void parallelIndexSearch(List<IndexBucket> buckets,
            final String query,
            final int resultsTo,
            final int resultLimit,
            final long waitMillis,
            final String requestToken,
            final QueryPriority priority,
            final ClientInfo clientInfo,
            final QueryType queryType,
            WorkerSearchContext context) {
        // Serve buckets from the query cache first; buckets with cached results are removed from the list
        cacheSearch(buckets, query, resultsTo, requestToken, clientInfo, context);

        // When every bucket was a cache hit the query completes here; the counter is then 0 and
        // the loop below submits nothing.
        if (buckets.isEmpty()) {
            markResultComplete(requestToken);
        }
        // Sized after cacheSearch removed the hits, so it counts only buckets that will really be
        // searched.
        final AtomicInteger countDown = new AtomicInteger(buckets.size());
        final Iterator<IndexBucket> bucketIter = buckets.iterator();

        // Read once per query from the pool's current throttled thread count.
        int numThreads = maxConcurrentSearchersPerQuery();
        logger.info(String.format("Scheduling parallel search tasks for query (token %s) across %d buckets using %d threads", requestToken, buckets.size(), numThreads));
        // Start multiple threads with one task each
        for (int i=0; i<numThreads; i++) {
            // Locked like submitNextTaskIfNecessary, because tasks started in earlier rounds may
            // already be pulling from the iterator.
            synchronized (bucketIter) {
                if (bucketIter.hasNext()) {
                    logSearcherThreadPool.submit(new ParallelIndexSearchTask(query, resultsTo, resultLimit, waitMillis,
                            requestToken, priority, clientInfo, queryType, bucketIter.next(), bucketIter, countDown, context));
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Counts misses in the cache's statistics; used by tasks and by the active-bucket retry.
     */
    private Pair<Boolean, SearchResults> serveFromCache(QueryResultsKey key, int resultsTo, String requestToken, ClientInfo clientInfo) throws IOException {
        return serveFromCache(key, resultsTo, requestToken, clientInfo, true /* countMisses */);
    }

    /**
     * Used by cacheSearch, whose misses are searched afterwards and counted then.
     */
    private Pair<Boolean, SearchResults> serveFromCacheWithoutCountingMisses(QueryResultsKey key, int resultsTo, String requestToken, ClientInfo clientInfo) throws IOException {
        return serveFromCache(key, resultsTo, requestToken, clientInfo, false /* countMisses */);
    }

    /**
     * Reports a miss without touching the cache for a null key, an active-bucket key or no cache.
     * On a hit the cached result is merged into the entry with progress 1.0, and a failed merge
     * turns the hit into a miss so the bucket is searched.
     */
    private Pair<Boolean, SearchResults> serveFromCache(QueryResultsKey key, int resultsTo, String requestToken, ClientInfo clientInfo, boolean countMisses) throws IOException {
        // A generation of -1 is never looked up, so active-bucket results are not served from the
        // cache here.
        if (key == null || key.indexGenver == -1 || queryCache == null) {
            return new Pair<Boolean, SearchResults>(false, null);
        }
        // The lookup covers results 1 to resultsTo.
        QueryResultsValue value = queryCache.retrieve(key, resultsTo, countMisses);

        // Find if this is an interactive query
        ClientOrigin origin = ClientOrigin.UNKNOWN;
        if (clientInfo != null && clientInfo.getOrigin() != null) {
            origin = clientInfo.getOrigin();
        }
        // The interactive counters change on every lookup that reaches the cache, even if the
        // merge below fails.
        boolean isInteractiveQuery = ClientOriginUtil.isInteractiveQuery(origin);

        // A miss returns before the entry is touched.
        if (value == null) {
            if (isInteractiveQuery) {
                queryCacheInteractiveMisses.incrementAndGet();
            }
            logger.debug(String.format("Cache miss: %s [1, %d]", key, resultsTo));
            return new Pair<Boolean, SearchResults>(false, null);
        } else {
            if (isInteractiveQuery) {
                queryCacheInteractiveHits.incrementAndGet();
            }
        }

        logger.debug(String.format("Cache hit: %s [1, %d]", key, resultsTo));
        // Progress 1.0 marks this bucket's part as fully done.
        QueryProgress progress = new QueryProgress(1.0);
        try {
            // After this call the cached result is part of the query's merged result.
            partialResultManager.updateResult(requestToken, value.results, progress);
        } catch (IncompatibleResultException e) {
            // The incompatibility is logged as a warning and the caller searches the bucket
            // instead.
            logger.warn("Failed to merge with cached result for query " + requestToken + ": " + e.getMessage());
            return new Pair<Boolean, SearchResults>(false, null);
        }
        return new Pair<Boolean, SearchResults>(true, value.results);
    }

    /**
     * Removes query cache entries for the given bucket.
     */
    public void expireCacheEntiresForRetiredBucket(BucketId bucketId) {
        // Scans every cache key and removes those whose bucket hash matches this bucket's hash, so
        // the cost grows with the number of cached entries.
        if (queryCache != null) {
            // Computed with the same helper used for the keys, so the comparison below matches
            // their stored value.
            int bucketIdHash = QueryResultsCacheKey.bucketIdHashCode(bucketId);
            int removedCounter = 0;
            // Does nothing without a cache.
            for (QueryResultsCacheKey key : queryCache.getKeys()) {
                if (key.bucketIdHash == bucketIdHash) {
                    queryCache.remove(key);
                    removedCounter++;
                }
            }
            logger.info("Removed " + removedCounter + " entries from query cache for bucket: " + bucketId);
        }
    }

    /**
     * Orders buckets by creation time, newest first; equal times compare as 0.
     */
    public static final class IndexBucketRecencyComparator implements Comparator<IndexBucket> {
        @Override
        public int compare(IndexBucket a, IndexBucket b) {
            // Compares the values directly instead of subtracting, so there is no overflow for
            // widely spaced times.
            return a.bucketId.getCreateTime() > b.bucketId.getCreateTime() ? -1 :
                    (a.bucketId.getCreateTime() == b.bucketId.getCreateTime() ? 0 : 1);
        }
    }

    /**
     * Shared by doFieldAutoCompletion and getIndexedFields, so both visit the newest buckets
     * first.
     */
    private static final IndexBucketRecencyComparator INDEX_BUCKET_RECENCY_COMPARATOR = new IndexBucketRecencyComparator();

    /**
     * Spans the whole long range. getRelevantBuckets receives it to select every bucket, and
     * extractTimeRange returns a copy of it.
     */
    static final TimeRange ALL_TIME = new TimeRange(Long.MIN_VALUE, Long.MAX_VALUE);

    /**
     * Collects completion counts from all buckets, then keeps at most the request's limit of them
     * in the priority queue. An IOException gives an empty list flagged as incomplete.
     */
    @Override
    public AutoCompleteFieldResults autoCompleteField(final AutoCompleteFieldRequest request) {
        // Maps each completion string to the sum of its frequencies across buckets.
        Map<String, Integer> results = new HashMap<String, Integer>();
        boolean timeout = false;
        try {
            // The flag is true when a bucket returned incomplete results or the time budget ran
            // out.
            timeout = doFieldAutoCompletion(request, results);
        } catch (IOException e) {
            // Partial counts gathered before the exception are dropped.
            return new AutoCompleteFieldResults(Collections.<AutoCompleteFieldResult> emptyList(), true);
        }
        // The queue is bounded by the request's limit; insertWithOverflow drops entries that do
        // not fit.
        LogSearcher.AutoCompleteFieldPriorityQueue heap = new LogSearcher.AutoCompleteFieldPriorityQueue(request.getLimit());
        for (Map.Entry<String, Integer> entry : results.entrySet()) {
            heap.insertWithOverflow(new AutoCompleteFieldResult(entry.getKey(), entry.getValue().intValue()));
        }
        return new AutoCompleteFieldResults(heap.toArraylist(), timeout);
    }

    // Returns whether autocompletion has been truncated
    private boolean doFieldAutoCompletion(final AutoCompleteFieldRequest request, Map<String, Integer> map) throws IOException {
        // Visits every bucket newest first and tries each without blocking, skipping unusable
        // readers. A negative timeout forwards the request unchanged; otherwise each bucket gets
        // the time still left, measured on Lucene's global timer counter.
        List<IndexBucket> buckets = indicesManager.getRelevantBuckets(ALL_TIME);
        Collections.sort(buckets, INDEX_BUCKET_RECENCY_COMPARATOR);

        // Stays 0 when the timeout is negative, because no remaining time is computed then.
        long startTime = 0;
        if (request.getTimeOut() >= 0) {
            startTime = TimeLimitingCollector.getGlobalCounter().get();
        }
        // E.g. timeout 500 with the counter at 1000 before the first bucket and 1300 after it
        // leaves 200 for the next bucket.
        long remainingTime = request.getTimeOut();

        for (IndexBucket b : buckets) {
            // A non-blocking acquire, so a bucket whose reader is busy is skipped instead of
            // waited for.
            BucketReader bucketReader = indicesManager.tryAcquireBucketReader(b.bucketId);
            try {
                if (!bucketReader.usable()) {
                    continue;
                }

                LogSearcher searcher = newLogSearcher(bucketReader.searcher, bucketReader.repoReader, partialResultManager, b);
                AutoCompleteFieldResults r;
                // With no timeout the original request is passed; otherwise a copy carries the
                // remaining budget, so the caller's request is not changed.
                if (request.getTimeOut() < 0) {
                    r = searcher.autoCompleteField(request);
                } else {
                    r = searcher.autoCompleteField(new AutoCompleteFieldRequest(request).setTimeOut(remainingTime));
                }

                if (r.getResultsSize() > 0) {
                    for (AutoCompleteFieldResult result : r.getResults()) {
                        String key = result.getMatch();
                        int value = result.getFreq();
                        // Frequencies for the same string from different buckets are added, e.g. 3
                        // and 4 give 7.
                        if (map.containsKey(key)) {
                            map.put(key, map.get(key).intValue() + value);
                        } else {
                            map.put(key, value);
                        }
                    }
                }

                // Any bucket reporting incomplete results ends the scan and marks the whole answer
                // as truncated.
                if (r.isIncompleteResults()) {
                    return true;
                } else if (request.getTimeOut() > 0) {
                    // Recomputed only for a positive timeout; a timeout of exactly 0 keeps passing
                    // 0 to each bucket.
                    remainingTime = request.getTimeOut() - TimeLimitingCollector.getGlobalCounter().get() + startTime;
                    if (remainingTime <= 0) {
                        return true;
                    }
                }
            } finally {
                // Released even on continue, return or exception.
                indicesManager.releaseBucketReader(bucketReader);
            }
        }

        // All buckets were visited within the time budget.
        return false;
    }
    
    /**
     * Keeps known fields per bucket across calls, so getIndexedFields only loads buckets that have
     * not been read yet.
     */
    protected final IndexedFieldsUtil indexedFields = new IndexedFieldsUtil();
    /**
     * Set once by getIndexedFields and not reset anywhere in this class, so background loading
     * starts at most once per instance.
     */
    protected final AtomicBoolean proactiveLoadingScheduled = new AtomicBoolean(false);

    /**
     * Loads fields from buckets not yet read, newest first, within the request timeout. On timeout
     * the response carries an error but still returns the fields found, and the remaining buckets
     * are loaded in the background. Matching fields are then sorted and cut to the limit.
     */
    @Override
    public GetIndexedFieldsResponse getIndexedFields(final GetIndexedFieldsRequest req) throws IOException {
        // Refreshes the valid bucket set first, so the missing and known sets below reflect the
        // current buckets.
        List<IndexBucket> allBuckets = indicesManager.getRelevantBuckets(ALL_TIME);
        indexedFields.updateValidBucketsSet(allBuckets);

        // Get the list of buckets that have not been searched yet. In case of timeout, we'll continue loading the field
        // list even after returning response to the client.
        List<IndexBucket> missing = new ArrayList<IndexBucket>();
        // Fills missing with buckets still to be read and returns the fields already known, which
        // the loading below adds to.
        Set<IndexedField> existing = indexedFields.getKnownFieldsAndMissingBuckets(missing);
        Collections.sort(missing, INDEX_BUCKET_RECENCY_COMPARATOR);

        GetIndexedFieldsResponse resp = new GetIndexedFieldsResponse();
        // Returns how many buckets were processed, e.g. 20 missing buckets with a timeout after 8
        // gives 8.
        int stopPos = retrieveIndexedFields(missing, existing, req.getTimeoutMillis());
        if (stopPos < missing.size()) {
            // The error marks the field list as possibly incomplete; the fields are still filled
            // in below.
            resp.setError(I18nUtil.getMessage("com.vmware.loginsight.analytics.MultiLogSearcher.timedOut"));

            // Schedule a thread to continue with the indexed fields retrieval for the remaining buckets
            if (!proactiveLoadingScheduled.getAndSet(true)) {
                // A view of the unprocessed tail, e.g. the last 12 of 20; missing is not changed
                // afterwards, so the view stays valid for the background thread.
                startProactiveLoadingIndexedFields(missing.subList(stopPos, missing.size()));
            }
        }

        // Find indexed fields that match the prefix and return at most req.getLimit() fields
        List<IndexedField> fields = new ArrayList<IndexedField>();
        // Only the prefix is lowercased; field names are compared as they are.
        String prefix = req.isSetPrefix() ? req.getPrefix().toLowerCase() : "";
        for (IndexedField f : existing) {
            if (f.getName().startsWith(prefix)) {
                fields.add(f);
            }
        }
        // Sorted before truncation, so the limit keeps the first fields in their natural order.
        Collections.sort(fields);
        // E.g. 30 matches with limit 10 returns the first 10 sorted fields.
        if (fields.size() <= req.getLimit()) {
            resp.setFields(fields);
        } else {
            resp.setFields(fields.subList(0, req.getLimit()));
        }
        return resp;
    }
    
    // Loads the indexed field lists of the remaining buckets in the background after a request has timed out.
    private void startProactiveLoadingIndexedFields(final List<IndexBucket> buckets) {
        // A dedicated thread rather than the search pool; it uses no time limit and throws away
        // its own collected set, because retrieveIndexedFields also records fields in
        // indexedFields.
        new Thread("LoadingIndexedFieldsThread") {
            @Override
            public void run() {
                try {
                    logger.info("Scheduled proactive loading of indexed fields.");
                    // Long.MAX_VALUE makes the timeout check run but never trigger.
                    retrieveIndexedFields(buckets, new HashSet<IndexedField>(), Long.MAX_VALUE);
                    logger.info("Proactive loading of indexed fields finished.");
                } catch (IOException e) {
                    logger.error("Failed to run proactive loading of indexed fields", e);
                }
            }
        }.start();
    }

    /**
     * Loads indexed fields from provided buckets
     * @param buckets The list buckets to open
     * @param collected The set to add the fields to
     * @param timeout Timeout for this operation. 0 or less - no timeout, > 0 - in milliseconds
     * @return the number of buckets processed
     */
    private int retrieveIndexedFields(final List<IndexBucket> buckets, Set<IndexedField> collected, long timeout) throws IOException {
        // Asks each bucket for every field, with no prefix and no limit.
        final GetIndexedFieldsRequest askForAll = new GetIndexedFieldsRequest("", Integer.MAX_VALUE, timeout);
        // Counts buckets processed, including unusable ones and ones that failed to open.
        int pos = 0;
        long start = System.currentTimeMillis();
        // The timeout is checked after each bucket, so a non-empty list always gets at least one
        // bucket processed.
        for (IndexBucket b : buckets) {
            // A non-blocking acquire; a busy bucket is counted as processed and left for a later
            // call.
            final BucketReader bucketReader = indicesManager.tryAcquireBucketReader(b.bucketId);
            try {
                // Unusable buckets count toward pos and skip the timeout check through continue.
                if (!bucketReader.usable()) {
                    pos++;
                    continue;
                }
                LogSearcher searcher = newLogSearcher(bucketReader.searcher, bucketReader.repoReader, partialResultManager, b);
                GetIndexedFieldsResponse r = searcher.getIndexedFields(askForAll);
                indexedFields.update(b, r.getFields());
                for (IndexedField f : r.getFields()) {
                    collected.add(f);
                }
            } catch (IOException e) {
                // An unreadable bucket is logged and counted as processed, so it is not retried by
                // the background loader.
                logger.info(String.format("Failed to open bucket %s while retrieving indexed fields.", b.bucketId), e);
            } finally {
                indicesManager.releaseBucketReader(bucketReader);
            }
            // Incremented before the timeout check, so the bucket just processed is included in
            // the returned count.
            pos++;
            // Zero or a negative timeout disables the check.
            if (timeout > 0 && System.currentTimeMillis() - start > timeout) {
                logger.warn("Retrieving indexed fields timed out after " + (System.currentTimeMillis() - start) + " ms.");
                break;
            }
        }
        // Equal to the list size when no timeout stopped the loop.
        return pos;
    }
    
    /**
     * Delegates the lookup to the indices manager.
     */
    public TimeRange getTimeRangeForBucket(BucketId bucketId) throws IOException {
    	return this.indicesManager.getTimeRangeForBucket(bucketId);
    }

    /**
     * Returns the smallest start and largest end over all buckets, e.g. [0, 10] and [20, 30] give
     * [0, 30] including the gap. An IOException or no buckets gives the invalid time range.
     */
    @Override
    public TimeRange getTimeRange() {
        // merges the time ranges of all buckets
        List<IndexBucket> buckets = null;
        try {
            // Failures are logged at info level and turned into the invalid range rather than
            // thrown.
            buckets = indicesManager.getRelevantBuckets(ALL_TIME);
        } catch (IOException e) {
            logger.info("Failed to retrieve relevant buckets for time range", e);
            return CommitMetaData.invalidTimeRange();
        }

        // Checked before the loop, so mergedTimeRange is set whenever the loop runs.
        if (buckets.isEmpty()) {
            return CommitMetaData.invalidTimeRange();
        }

        // The first bucket's range is copied rather than used directly, so the setters below never
        // change a bucket's own range.
        TimeRange mergedTimeRange = null;
        for (IndexBucket b : buckets) {
        	TimeRange tr = b.timeRange;
        	if (mergedTimeRange == null) {
        		mergedTimeRange = new TimeRange(tr.getFrom(), tr.getTo());
        	} else {
        		// Braces are omitted; each if guards only the setter on the next line.
        		if (tr.getFrom() < mergedTimeRange.getFrom())
        			mergedTimeRange.setFrom(tr.getFrom());
        		if (tr.getTo() > mergedTimeRange.getTo())
        			mergedTimeRange.setTo(tr.getTo());
        	}
        }

        if (mergedTimeRange == null) return CommitMetaData.invalidTimeRange();

        return mergedTimeRange;
    }

    /**
     * Groups the requested ids by bucket, loads each group through one loader, and puts each
     * message back at its position in the request. Any null id or null bucket id gives an error
     * response with no messages.
     */
    @Override
    public RetrieveMessagesResponse retrieveMessages(final RetrieveMessagesRequest req) {
        List<Pair<MessageIdTimestamp, Integer>> requested = new ArrayList<Pair<MessageIdTimestamp, Integer>>();
        int i = 0;
        // Each id is paired with its request index, which loadMessages uses to place the message.
        for (MessageIdTimestamp m : req.getMessageIds()) {
            // Checked for every id before any loading, so an invalid request does no I/O.
            if (m == null || m.getBucketId() == null) {
                return new RetrieveMessagesResponse().setError(I18nUtil.getMessage("com.vmware.loginsight.analytics.MultiLogSearcher.invalidRequest"));
            }
            // i counts request positions from 0, e.g. [A1, B1, A2] gives indexes 0, 1, 2.
            requested.add(new Pair<MessageIdTimestamp, Integer>(m, i++));
        }

        // put requested messages into groups such that i-th group has buckets ids
        // equal or less than those in the (i+1)-st group.
        Collections.sort(requested, new Comparator<Pair<MessageIdTimestamp, Integer>>() {
            @Override
            public int compare(Pair<MessageIdTimestamp, Integer> p1, Pair<MessageIdTimestamp, Integer> p2) {
                // Collections.sort is stable, so ids of one bucket keep their request order:
                // [A1(0), B1(1), A2(2)] becomes [A1(0), A2(2), B1(1)].
                return p1.first.getBucketId().compareTo(p2.first.getBucketId());
            }
        });

        RetrieveMessagesResponse resp = new RetrieveMessagesResponse();
        // Pre-size the result list so messages can be set at their original request positions.
        LogMessage[] messages = new LogMessage[requested.size()];
        // Arrays.asList gives a fixed-size list backed by the array, so set works at any index
        // while add would throw; all slots start as null.
        resp.setMessages(Arrays.asList(messages));
        // Only used to tell whether any id was requested, which decides whether a last group is
        // loaded.
        List<MessageIdTimestamp> msgIds = new ArrayList<MessageIdTimestamp>();
        BucketId bucketId = null;
        int start = 0;
        int end;
        // Scans the sorted pairs and flushes the group [start, end) whenever the bucket id
        // changes.
        for (end = 0; end < requested.size(); end++) {
            Pair<MessageIdTimestamp, Integer> r = requested.get(end);
            // Runs at each change of bucket, so each bucket is loaded exactly once.
            if (bucketId != null && !r.first.getBucketId().equals(bucketId)) {
                loadMessages(resp, requested, start, end);
                start = end;
            }
            bucketId = r.first.getBucketId();
            msgIds.add(r.first);
        }
        // After the loop end equals the list size, so this loads the final group.
        if (!msgIds.isEmpty()) {
            loadMessages(resp, requested, start, end);
        }
        return resp;
    }

    // end exclusive
    private void loadMessages(RetrieveMessagesResponse result, List<Pair<MessageIdTimestamp, Integer>> requested, int start, int end) {
        // start and end come from retrieveMessages; end is exclusive, and the group must not be
        // empty, because its bucket is read from the first element.
        if (start < 0 || end > requested.size()) {
            throw new IllegalArgumentException("Indices out of bound: " + start + ", " + end + ". List size: " + requested.size());
        }
        // The group's bucket is taken from its first element; the caller groups only ids with
        // equal bucket ids.
        BucketId bucket = requested.get(start).first.getBucketId();
        // A new loader per bucket group, built on the shared repository reader.
        MessageLoader loader = new MessageLoader(indicesManager.getRepositoryReader(), bucket, bucketValidator, aliasQueryMutator);
        List<MessageIdTimestamp> msgIds = new ArrayList<MessageIdTimestamp>(end - start);
        for (int i = start; i < end; i++) {
            msgIds.add(requested.get(i).first);
        }
        try {
            // Loading fills each id's message content in place, which the loop below reads by the
            // same order.
            loader.load(msgIds, true);
            for (int j = 0; j < msgIds.size(); j++) {
                // Maps the j-th loaded id back to its request index, e.g. the group [A1(0), A2(2)]
                // fills slots 0 and 2.
                result.getMessages().set(requested.get(start + j).second, msgIds.get(j).getMsgContent());
            }
        } catch (InvalidBucketException e) {
            // An invalid bucket gives empty messages for the whole group instead of failing the
            // request.
            for (int j = start; j < end; j++) {
                result.getMessages().set(requested.get(j).second, MessageLoader.emptyMessage());
            }
        }
    }

    /**
     * Returns the segment messages at the given bucket and offset; an IOException leaves the
     * default NO_LOG_SEGMENT value in place, with nothing logged.
     */
    @Override
    public RetrieveLogSegmentResponse retrieveLogSegment(final RetrieveLogSegmentRequest req) {
        List<LogMessage> msgs = NO_LOG_SEGMENT;
        try {
            // The repository reader is fetched on every call.
            msgs = indicesManager.getRepositoryReader().getSegmentMessages(req.getBucketId(), req.getSegmentOffset());
        } catch (IOException e) {}
        return new RetrieveLogSegmentResponse().setSegment(msgs);
    }
    
    /**
     * Reports whatever query statuses the result manager holds.
     */
    @Override
    public List<QueryStatus> listQueries() {
        return partialResultManager.listQueries();
    }
    
    /**
     * Marks the token in the cancellation manager and then cancels its entry; tasks see either one
     * through IndexSearchTask.isCancelled.
     */
    @Override
    public void cancel(final String requestToken) {
        LogSearchWorkerCancellationManager.getInstance().cancel(requestToken);
        partialResultManager.cancel(requestToken);
    }

    /**
     * Looks only at the cancellation manager; unlike the task check, a missing result entry does
     * not count as cancelled here.
     */
    @Override
    public boolean isCancelled(final String requestToken) {
        return LogSearchWorkerCancellationManager.getInstance().isCancelled(requestToken);
    }

    /**
     * Gives subclasses the same indices manager this instance uses for bucket lookups.
     */
    protected IndicesManager getIndicesManager() {
        return indicesManager;
    }

    /**
     * Gives subclasses the shared result manager that tasks merge into.
     */
    protected PartialQueryResultManager getPartialResultManager() {
        return partialResultManager;
    }
}
