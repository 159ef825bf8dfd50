/*
 * Runs a worker node's ingestion pipeline and a Thrift server that answers log search calls
 * against local buckets. The outer service's start reads the cache, searcher, repository and
 * phone-home settings, opens the Lucene index stores and starts ingestion. It then sizes searcher,
 * field-cache and aggregation-map memory from the heap and builds a MultiLogSearcher, which the
 * nested Thrift handler wraps. The handler checks each search, counts it by client origin, hands
 * it to the searcher, then loads missing message bodies bucket by bucket before replying. Top
 * queries are collected, saved every fifteen minutes and on stop, and drive cache priming through
 * bucket status handlers.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.AutoCompleteFieldRequest;
import com.vmware.loginsight.analytics.AutoCompleteFieldResults;
import com.vmware.loginsight.analytics.BoundedAggregationMap;
import com.vmware.loginsight.analytics.BoundedSizeSet;
import com.vmware.loginsight.analytics.ClientOriginUtil;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.ErrorUtils;
import com.vmware.loginsight.analytics.GetIndexedFieldsRequest;
import com.vmware.loginsight.analytics.GetIndexedFieldsResponse;
import com.vmware.loginsight.analytics.ILogSearcher;
import com.vmware.loginsight.analytics.IndexBucketValidator;
import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageLoader;
import com.vmware.loginsight.analytics.MoreResultsRequest;
import com.vmware.loginsight.analytics.MqrFinder;
import com.vmware.loginsight.analytics.MultiLogSearcher;
import com.vmware.loginsight.analytics.PartialQueryResultManager;
import com.vmware.loginsight.analytics.QueryCacheAssistant;
import com.vmware.loginsight.analytics.QueryRequest;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.RetrieveLogSegmentRequest;
import com.vmware.loginsight.analytics.RetrieveLogSegmentResponse;
import com.vmware.loginsight.analytics.RetrieveMessagesRequest;
import com.vmware.loginsight.analytics.RetrieveMessagesResponse;
import com.vmware.loginsight.analytics.SchemaDiscoveryCandidateBucketSelector;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.TimestampFieldComparator;
import com.vmware.loginsight.analytics.WorkerQueryResultManager;
import com.vmware.loginsight.analytics.alias.AliasQueryMutator;
import com.vmware.loginsight.analytics.alias.AliasStudent;
import com.vmware.loginsight.analytics.collections.TopElementsStore;
import com.vmware.loginsight.analytics.collections.TopElementsString;
import com.vmware.loginsight.analytics.scheduler.LogSearcherThreadPoolHealthMonitor;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.rpc.cancellation.CancellableMethodName;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;
import com.vmware.loginsight.commons.rpc.cancellation.StreamingRPCCancellationPolicy;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.config.PhoneHomeConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.config.ServiceGroupConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.daemon.phonehome.v1.PeriodicPhoneHome;
import com.vmware.loginsight.indexing.FSIndexStore;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indices.IndicesManager;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.BucketManager;
import com.vmware.loginsight.ingestion.BucketStatus;
import com.vmware.loginsight.ingestion.IngestionServer;
import com.vmware.loginsight.ingestion.InvalidBucketException;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.loginsight.repository.RepositoryReader;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.vrops.VropsInventoryService;
import com.yammer.metrics.core.Gauge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.FSDirectory;
import org.apache.thrift.transport.TTransportException;

/**
 * Embedded service that runs the ingestion pipeline and serves log search requests over Thrift.
 */
public class LogSearchWorkerService extends EmbeddedService {

    private static final Logger logger = CustomLogger.getLogger(LogSearchWorkerService.class);

    /**
     * Floor in megabytes used by calculateFieldCacheSizeCap, so a small heap or a zero percentage
     * still gives the timestamp field cache 8 MB.
     */
    protected static final long MIN_FIELD_CACHE_SIZE_MB = 8;
    /**
     * Floor in megabytes used by calculateAggregationMapSizeCap for each aggregation map, however
     * many maps the heap share is split among.
     */
    protected static final long MIN_AGGREGATION_MAP_SIZE_MB = 5;

    /**
     * Divisor that turns the bucket size limit into gigabytes in start; 1024*1024*1024 is 2^30,
     * which still fits in int before it is widened to long.
     */
    protected static final long BYTES_IN_1GB = 1024 * 1024 * 1024;

    /**
     * Name of the cache definition read from LICacheConfig; the settings found under it are handed
     * to MultiLogSearcher as the query cache settings.
     */
    protected static final String QUERY_CACHE_CONFIG_SECTION = "QUERY";

    /**
     * The service that is responsible for handling messages while they are being ingested.
     */
    private final IngestionServer ingestion;

    /**
     * The log search thrift server.
     */
    private LogSearchThriftHandler searchServer;

    /**
     * Store giving us top piql queries around which we generate queries to prime cache at archive time.
     */
    private TopElementsStore<TopElementsString> topPiqlQueries;

    /**
     * Timer that periodically persists top piql queries to disk.
     */
    private Timer persistTimer;

    /**
     * Registered with the configuration holder in the constructor, so reconfigureItself can start
     * or stop it when the feedback setting changes; start launches it only when feedback is
     * enabled.
     */
    private final PeriodicPhoneHome phoneHome = new PeriodicPhoneHome();

    /**
     * The thrift handler that routes all thrift requests to the log search service.
     *
     */
    public static class LogSearchThriftHandler extends AbstractLogSearchService implements LogSearchWorker.Iface {
        protected static final String MISSING_MESSAGE_CONTENT = null;

        /**
         * Handed to each MessageLoader this handler builds; it is null when the three-argument
         * constructor is used.
         */
        private final AliasQueryMutator aliasQueryMutator;
        /**
         * Assigned only in start; stop checks it for null, so stopping a handler that was never
         * started does nothing.
         */
        private ThriftServer thriftServer;
        /**
         * Key under which the cancellation manager tracks search calls: start registers a
         * streaming policy for it, and search adds and finishes each request token under it.
         */
        private final CancellableMethodName searchMethodNameProvider;
        /**
         * Expiration in milliseconds given to the StreamingRPCCancellationPolicy for search calls.
         */
        private final long expirationMillis;
        private final RepositoryReader repoReader;
        private final IndexBucketValidator bucketValidator;

        /**
         * Uses a 180-minute cancellation expiration and no alias query mutator.
         */
        public LogSearchThriftHandler(ILogSearcher logSearcher, RepositoryReader repoReader, IndexBucketValidator bucketValidator) {
            this(logSearcher, repoReader, bucketValidator, TimeUnit.MINUTES.toMillis(180), null);

        }

        /**
         * Creates the fourteen per-origin counters and registers one metrics gauge for each, named
         * "origin-" plus its label; for example numChartQueries is reported as "origin-chart". The
         * final counter fields are declared further down but must be assigned here, before any
         * search can call incrementOriginCounters.
         */
        public LogSearchThriftHandler(ILogSearcher logSearcher, RepositoryReader repoReader, IndexBucketValidator bucketValidator, long expirationMillis, AliasQueryMutator aliasQueryMutator) {
            super(logSearcher);
            this.repoReader = repoReader;
            this.bucketValidator = bucketValidator;
            this.expirationMillis = expirationMillis;
            searchMethodNameProvider = new CancellableMethodName(this, "search");
            this.aliasQueryMutator = aliasQueryMutator;

            numChartQueries = new AtomicLong();
            numMessageQueries = new AtomicLong();
            numEventTypesQueries = new AtomicLong();
            numFacetQueries = new AtomicLong();
            numDashboardQueries = new AtomicLong();
            numSnapshotQueries = new AtomicLong();
            numScheduledQueries = new AtomicLong();
            numCachePrimingQueries = new AtomicLong();
            numSchemaDiscoveryQueries = new AtomicLong();
            numTestingQueries = new AtomicLong();
            numEventTrendsQueries = new AtomicLong();
            numApiQueries = new AtomicLong();
            numScheduledReports = new AtomicLong();
            numOtherQueries = new AtomicLong();
            List<Pair<String, AtomicLong>> originCounters = Arrays.asList(
                    mkPair("chart", numChartQueries),
                    mkPair("message", numMessageQueries),
                    mkPair("event-types", numEventTypesQueries),
                    mkPair("facet", numFacetQueries),
                    mkPair("dashboard", numDashboardQueries),
                    mkPair("snapshot", numSnapshotQueries),
                    mkPair("scheduled", numScheduledQueries),
                    mkPair("cache-priming", numCachePrimingQueries),
                    mkPair("schema-discovery", numSchemaDiscoveryQueries),
                    mkPair("testing", numTestingQueries),
                    mkPair("event-trends", numEventTrendsQueries),
                    mkPair("api", numApiQueries),
                    mkPair("scheduled-reports", numScheduledReports),
                    mkPair("other", numOtherQueries)
                    );
            for (Pair<String, AtomicLong> counter : originCounters) {
                createGauge("origin-" + counter.getFirst(), counter.getSecond());
            }
        }

        /**
         * Builds the pair with the raw Pair type, so the return is an unchecked conversion to
         * Pair<String, AtomicLong>.
         */
        private Pair<String, AtomicLong> mkPair(String name, AtomicLong n) {
            return new Pair(name, n);
        }

        /**
         * The gauge reads the counter each time metrics are sampled, so later increments show up
         * without registering it again.
         */
        private void createGauge(String name, AtomicLong n) {
            LogInsightMetrics.getInstance().<Long>createGauge(LogSearchWorkerService.class, name, new Gauge<Long>() {
                @Override
                public Long value() {
                    return n.get();
                }
            });
        }

        /**
         * The cancellation policy is registered before the server starts, so the first search
         * already finds it. The instance is announced to the registry only after the server is
         * listening, because registration uses the bound socket address.
         */
        public void start(ServiceRegistryClient registry) throws IOException, TTransportException, ConfigurationException {
            thriftServer = new ThriftServer(ServiceName.LOGSEARCH_WORKER_SERVICE.getInternalName(),
                    new LogSearchWorker.Processor<LogSearchWorker.Iface>(this));
            LogSearchWorkerCancellationManager.getInstance().registerPolicy(searchMethodNameProvider,
                    new StreamingRPCCancellationPolicy(expirationMillis));
            thriftServer.start();
            registry.registerInstance(RegistryUtils.rpcServiceRegisterRequest(registry, thriftServer.getInetSocketAddress(), ServiceName.LOGSEARCH_WORKER_SERVICE.getInternalName()));
        }

        /**
         * Deregisters with the same address and service name that start used to register.
         */
        public void stop(ServiceRegistryClient registry) {
            if (thriftServer != null) {
                thriftServer.shutdown();
                registry.deregisterInstance(RegistryUtils.rpcServiceRegisterRequest(registry, thriftServer.getInetSocketAddress(), ServiceName.LOGSEARCH_WORKER_SERVICE.getInternalName()));
            }
        }

        @Override
        public SearchResults search(SearchRequest request, long waitMillis) {
            // The token is added to the cancellation manager for the length of the call, and
            // finishRpc in the finally block releases it even if doSearch throws.
            String token = request.getRequestToken();
            LogSearchWorkerCancellationManager.getInstance().add(token, searchMethodNameProvider);
            try {
                return doSearch(request, waitMillis);
            } finally {
                LogSearchWorkerCancellationManager.getInstance().finishRpc(token);
            }
        }

        /**
         * Every failure is turned into an errored SearchResults rather than an exception. On
         * success the order is search, fill in message bodies, optionally finalize, then stamp the
         * token.
         */
        public SearchResults doSearch(SearchRequest request, long waitMillis) {
            String token = request.getRequestToken();
            String query = request.getQuery();
            
            logger.info("Received query: " + query + " token=" + token);
            
            // An empty token is rejected before anything else runs, so no origin counter is
            // incremented for it.
            if (StringUtils.empty(token)) {
                return ErrorUtils.newErroredResult(token, ErrorCode.REQUEST_TOKEN_UNKNOWN);
            }

            int resultsFrom = request.getResultsFrom();
            int resultsTo = request.getResultsTo();
            // The window must start at 1 or later and must not end before it starts: from=1,to=50
            // passes, while from=0 or from=60,to=50 returns a syntax error.
            if (resultsFrom > resultsTo || resultsFrom <= 0) {
                return ErrorUtils.newErroredResult(token, ErrorCode.QUERY_SYNTAX_ERROR);
            }

            // Taken before the search starts, so both the failure log and the final completion log
            // include search time.
            long start = System.nanoTime();
            QueryRequest qr = new QueryRequest(query, token, resultsFrom, resultsTo, request.getPriority(),
                    request.getClientInfo());
            
            // Counting comes after the checks, so rejected requests are not counted.
            incrementOriginCounters(request.getClientInfo());
            
            SearchResults results  = null;
            try {
                // Any exception is logged with its elapsed time and returned as an UNKNOWN error
                // carrying the exception message.
                results = runSearch(qr, waitMillis);
            } catch (Exception e) {
                long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                logger.error("Failed to run query (token=" + token + ") in " + duration + " msec", e);
                return ErrorUtils.newErroredResult(token, ErrorCode.UNKNOWN, e.getMessage());
            }
            
            logger.info("Worker finished search (wait=" + waitMillis + " token=" + token + ") in " + 
                    results.getTimeTakenMillis() + " msec");

            ClientInfo info = request.getClientInfo();
            // Whether loaded messages go into the message cache depends on the client origin;
            // requests without client info are never cached.
            boolean putInMessageCache = (info != null && ClientOriginUtil.storeMessagesInCache(info.getOrigin()));

            long startFillIn = System.nanoTime();
            fillInMessages(results, putInMessageCache);
            long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startFillIn);
            logger.info("Worker filled in messages (token=" + token + ") in " + duration + " msec");
            
            if (request.isFinalize()) {
                long startFinalize = System.nanoTime();
                // This two-argument finalize is a separate method from Object.finalize(); it runs
                // only when the request asks for finalization.
                finalize(request, results);
                duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startFinalize);
                logger.info("Worker finalized results  (token=" + token + ") in " + duration + " msec");
            }
            // Set after fill-in and finalization, so the token on the returned results matches the
            // request whatever the steps above did.
            results.setRequestToken(token);
            // Results with more to follow are partial, so the full-query duration is logged only
            // once the last batch is done.
            if (!results.isMoreToFollow()) {
                duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                logger.info("Worker fully completed query (token=" + token + ") in " + duration + " msec");
            }
            return results;
        }

        /**
         * Per-origin query counts, created in the constructor and read by the gauges registered
         * there.
         */
        private final AtomicLong numChartQueries;
        private final AtomicLong numMessageQueries;
        private final AtomicLong numEventTypesQueries;
        private final AtomicLong numFacetQueries;
        private final AtomicLong numDashboardQueries;
        private final AtomicLong numSnapshotQueries;
        private final AtomicLong numScheduledQueries;
        private final AtomicLong numCachePrimingQueries;
        private final AtomicLong numSchemaDiscoveryQueries;
        private final AtomicLong numTestingQueries;
        private final AtomicLong numEventTrendsQueries;
        private final AtomicLong numApiQueries;
        private final AtomicLong numScheduledReports;
        private final AtomicLong numOtherQueries;

        /**
         * Null client info or a null origin is treated as UNKNOWN, so each request that reaches
         * this method increments exactly one counter.
         */
        private void incrementOriginCounters(ClientInfo clientInfo) {
            ClientOrigin origin = ClientOrigin.UNKNOWN;
            
            if (clientInfo != null && clientInfo.getOrigin() != null) {
                origin = clientInfo.getOrigin();
            }
            switch (origin) {
            case UI_MAIN_CHART:
                numChartQueries.incrementAndGet();
                break;
            case UI_MESSAGE_LIST:
                numMessageQueries.incrementAndGet();
                break;
            case UI_EVENT_TYPES:
                numEventTypesQueries.incrementAndGet();
                break;
            case UI_FACET:
                numFacetQueries.incrementAndGet();
                break;
            case UI_DASHBOARD:
                numDashboardQueries.incrementAndGet();
                break;
            case UI_SNAPSHOT:
                numSnapshotQueries.incrementAndGet();
                break;
            case SCHEDULED_QUERY_SERVICE:
                numScheduledQueries.incrementAndGet();
                break;
            case CACHE_PRIMER:
                numCachePrimingQueries.incrementAndGet();
                break;
            case MACHINE_LEARNING_SCHEMA_DISCOVERY:
                numSchemaDiscoveryQueries.incrementAndGet();
                break;
            case TESTING:
                numTestingQueries.incrementAndGet();
                break;
            case EVENT_TRENDS:
                numEventTrendsQueries.incrementAndGet();
                break;
            case API_QUERY:
                numApiQueries.incrementAndGet();
                break;
            case SCHEDULED_REPORTS_SERVICE:
                numScheduledReports.incrementAndGet();
                break;
            // UNKNOWN logs a warning and then falls through to default, so it is counted as other,
            // together with any origin that has no case of its own.
            case UNKNOWN:
                logger.warn("Query origin is unknown");
            default:
                numOtherQueries.incrementAndGet();
            }
        }

        @Override
        public SearchResults getMoreResults(MoreResultsRequest request, long waitMillis) {
            // The second element of the pair is the original search request when one is known; it
            // decides whether loaded messages are cached. When it is null, nothing is cached.
            Pair<SearchResults, SearchRequest> results = null;
            try {
                // Any exception while waiting becomes an UNKNOWN error result with the exception
                // message, as in doSearch.
                results = retrieveMoreResults(request, waitMillis);
            } catch (Exception e) {
                logger.error("Failed to wait for more results for " + request.getToken(), e);
                return ErrorUtils.newErroredResult(request.getToken(), ErrorCode.UNKNOWN, e.getMessage());
            }
            logger.debug("Worker finished getMoreResults (wait=" + waitMillis + ", token=" +
                    request.getToken() + ") in " + results.getFirst().getTimeTakenMillis() + " ms.");
            SearchResults sr = results.getFirst();

            boolean putInMessageCache = false;
            SearchRequest req = results.getSecond();
            if (req != null) {
                ClientInfo info = req.getClientInfo();
                putInMessageCache = (info != null && ClientOriginUtil.storeMessagesInCache(info.getOrigin()));
            }

            // Later batches get their message bodies filled in the same way as the first batch,
            // but finalization is not applied here.
            fillInMessages(sr, putInMessageCache);
            sr.setRequestToken(request.getToken());
            if (!sr.isMoreToFollow()) {
                logger.info("Worker fully completed query " + request.getToken());
            }
            return sr;
        }

        @Override
        public AutoCompleteFieldResults autoCompleteField(AutoCompleteFieldRequest request) {
            try {
                return logSearcher.autoCompleteField(request);
            } catch (IOException e) {
                return new AutoCompleteFieldResults().setResults(Collections.emptyList()).setIncompleteResults(true);
            }
        }

        @Override
        public TimeRange getTimeRange() {
            return logSearcher.getTimeRange();
        }

        /**
         * This and the nearby pass-through calls go straight to the searcher, with no cancellation
         * tracking or origin counting.
         */
        @Override
        public RetrieveMessagesResponse retrieveMessages(RetrieveMessagesRequest req) {
            return logSearcher.retrieveMessages(req);
        }

        @Override
        public RetrieveLogSegmentResponse retrieveLogSegment(RetrieveLogSegmentRequest req) {
            return logSearcher.retrieveLogSegment(req);
        }

        @Override
        public List<QueryStatus> listQueries() {
            return logSearcher.listQueries();
        }

        @Override
        public GetIndexedFieldsResponse getIndexedFields(GetIndexedFieldsRequest req) {
            try {
                return logSearcher.getIndexedFields(req);
            } catch (IOException e) {
                logger.error("Failed to retrieve indexed fields", e);
                return new GetIndexedFieldsResponse().setFields(Collections.emptyList()).setError(e.getMessage());
            }
        }

        @Override
        public void cancel(String requestToken) {
            logger.info("Try to cancel a local query on local LogSearchWorker: requestToken = " + requestToken);
            logSearcher.cancel(requestToken);
        }

        /**
         * An empty list builds no loader, which also covers the first call from fillInMessages
         * with a null bucket. Invalid-bucket and shutdown failures are logged at debug level and
         * swallowed, so those messages stay without content.
         */
        private void fillInMessagesForBucket(List<MessageIdTimestamp> ids, BucketId bucket, boolean putInMessageCache) {
            if (!ids.isEmpty()) {
                MessageLoader loader = new MessageLoader(repoReader, bucket, bucketValidator, aliasQueryMutator);
                try {
                    loader.load(ids, putInMessageCache);
                } catch (InvalidBucketException e) {
                    logger.debug("Failed to load messages from invalid bucket " + bucket);
                } catch (IllegalStateException e) {
                    logger.debug("Failed to load messages from bucket " + bucket + " due to shutdown");
                }
            }
        }

        /**
         * Fill in the message content for the message ids in the results that do not have it yet, loading them
         * bucket by bucket.
         *
         * @param results
         *            The search results whose messages are to be filled in.
         * @param putInMessageCache
         *            Whether loaded messages should be stored in the message cache.
         */
        protected void fillInMessages(SearchResults results, boolean putInMessageCache) {
            // Results with no message part need no loading.
            if (!results.isSetMessageResults()) {
                return;
            }

            // first sort the list of message ids by the bucket ids. This removes randomness and allows batching of reads.
            // Disk really likes batching of reads.
            List<MessageIdTimestamp> requested = new ArrayList<MessageIdTimestamp>();
            // The copy holds the same MessageIdTimestamp objects, so sorting it leaves the order
            // of the caller's list untouched.
            for (MessageIdTimestamp m : results.getMessageResults().getMsgIds()) {
                requested.add(m);
            }
            // Sorts by bucket id only; Collections.sort is stable, so messages in the same bucket
            // keep their original relative order.
            Collections.sort(requested, new Comparator<MessageIdTimestamp>() {
                @Override
                public int compare(MessageIdTimestamp m1, MessageIdTimestamp m2) {
                    return m1.getBucketId().compareTo(m2.getBucketId());
                }
            });

            // Messages are grouped into runs of the same bucket. For buckets A, A, B where the
            // second A already has content: the first A differs from the null start and flushes an
            // empty list (no-op), then is added. The second A is skipped. B flushes [A1] for
            // bucket A and is added, and the call after the loop loads [B].
            BucketId lastBucketId = null;
            List<MessageIdTimestamp> msgIds = new ArrayList<MessageIdTimestamp>();
            for (MessageIdTimestamp m : requested) {
                if (!m.getBucketId().equals(lastBucketId)) {
                    fillInMessagesForBucket(msgIds, lastBucketId, putInMessageCache);
                    msgIds.clear();
                }
                // Only messages without content are queued, but a message that already has content
                // still moves lastBucketId, so it still ends its run.
                if (!m.isSetMsgContent()) {
                    msgIds.add(m);
                }
                lastBucketId = m.getBucketId();
            }
            // Flushes the last bucket's run, which the loop itself never reaches.
            fillInMessagesForBucket(msgIds, lastBucketId, putInMessageCache);
        }

    }

    /**
     * Declares the configuration sections this service reads, then creates the ingestion server
     * and registers it and phone home for configuration updates. The inventory is taken from the
     * ingestion server, so it has to be built before VropsInventoryService is given the inventory.
     */
    protected LogSearchWorkerService() {
        super(LogSearchWorkerService.class.getName());
        this.configurationHolder
                .addSectionInterestedByItself(LICacheConfig.class)
                .addSectionInterestedByItself(DistributedConfig.class)
                .addSectionInterestedByItself(ServiceGroupConfig.class)
                .addSectionInterestedByItself(SearcherConfig.class)
                .addSectionInterestedByItself(RepositoryConfig.class)
                .addSectionInterestedByItself(VropsConfig.class);
        ingestion = new IngestionServer();
        this.configurationHolder.register(ingestion);
        this.configurationHolder.register(phoneHome);
        VropsInventoryService.setInventory(getInventory());
    }

    public Inventory getInventory() {
        return ingestion.getInventoryMutator().getInventory();
    }

    /**
     * Order matters here. Repository access is configured before any store location is read,
     * ingestion starts before anything that uses its bucket manager, repository store or indexers,
     * and the indices manager is started last, after every searcher and handler is in place.
     */
    protected void start(ServiceRegistryClient registry) throws Exception {

        LICacheConfig cacheConfig = configurationHolder.getConfiguration(LICacheConfig.class);
        SearcherConfig searcherConfig = configurationHolder.getConfiguration(SearcherConfig.class);
        RepositoryConfig repoConfig = configurationHolder.getConfiguration(RepositoryConfig.class);
        PhoneHomeConfig phConfig = configurationHolder.getConfiguration(PhoneHomeConfig.class);

        // Initialize the singleton with repo config
        RepositoryAccessUtils.configure(repoConfig);
        // Runs after RepositoryAccessUtils.configure, using the same repository settings, so the
        // reader cache is ready before any RepositoryReader is built below.
        RepositoryReader.initCache(repoConfig);

        // Set up the index store
        String storeLocation = RepositoryAccessUtils.mainStoreLocation();
        FSDirectory bucketIndexDir = org.apache.lucene.store.FSDirectory.open(new File(RepositoryAccessUtils.getBucketIndexDir()));
        File indexLoc = Indexer.getIndexDirectoryInStore(storeLocation);
        // Creates the index directory and any missing parents; an existing directory is left as it
        // is, and the boolean result is not checked.
        indexLoc.mkdirs();

        IndexStore indexStore = new FSIndexStore(org.apache.lucene.store.FSDirectory.open(indexLoc), bucketIndexDir);
        logger.info("Starting Ingestion Pipeline");
        // Started before any search component because those depend on the bucket manager,
        // repository store, indexers and parsing queue it provides.
        ingestion.start(registry, indexStore);
        logger.info("Started Ingestion Pipeline");

        logger.info(String.format("Ingestion pipeline ready %d ms after startup",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - createTimeNano)));

        // Phone home is started only when its settings exist and feedback is on; reconfigureItself
        // handles later changes.
        if (phConfig != null && phConfig.getFeedback()) {
            logger.info("Starting Phone Home");
            phoneHome.start();
            logger.info("Started Phone Home");
        }

        BucketIndex bucketIndex = new BucketIndex(false);

        // Determine the number of open searchers. This is based upon the maximum bucket size and the configured
        // percentage of heap memory allowed for used by searchers.
        long maxBucketSize = ingestion.getBucketManager().getBucketSizeLimit();
        // The bucket limit is rounded up to whole gigabytes before scaling: a 1.5 GB limit becomes
        // 2, and with 100 MB per gigabyte each searcher is budgeted 200 MB.
        long maxMemUsagePerBucket = (long)(Math.ceil(maxBucketSize / (double)BYTES_IN_1GB) *
                searcherConfig.getSearcherMemUsagePer1gbBucket());

        long maxMemory = Runtime.getRuntime().maxMemory();
        // The multiplication is done in long before dividing by 100; for example 30% of an 8 GB
        // heap gives about 2.4 GB.
        long totalSearchersSize = searcherConfig.getSearchersSizeHeapPercentage() * maxMemory / 100;

        // Continuing the example, 2.4 GB divided by 200 MB is truncated to 12 searchers; the floor
        // keeps at least 2 open even when the share is smaller than a single bucket.
        int openSearchersCap = Math.max(2, (int)(totalSearchersSize / maxMemUsagePerBucket));

        logger.info("Configured searchers total size is: " + totalSearchersSize +
                    ", max memory usage per searcher: " + maxMemUsagePerBucket + ", capping max open searchers at: " +
                    openSearchersCap);

        // Create a repository reader
        RepositoryReader repoReader = new RepositoryReader(ingestion.getRepositoryStore());

        // query cache settings
        LICacheConfig.CacheDefine queryCache = cacheConfig.getCacheDefineByName(QUERY_CACHE_CONFIG_SECTION);

        // enable tracking top PIQL queries if any of it is to be used
        int numTopQueriesToCollect = searcherConfig.getNumTopQueriesToCollect();
        int numPrimingQueries = searcherConfig.getNumQueriesToPrimeCache();

        // Tracking is turned on if either collecting or priming wants it.
        if (numTopQueriesToCollect > 0 || numPrimingQueries > 0) {

            // fall back to collecting as many queries as are used for priming
            if (numTopQueriesToCollect <= 0) {
                // For example, collect 0 and prime 20 means tracking the top 20.
                numTopQueriesToCollect = numPrimingQueries;
            }

            topPiqlQueries = new TopElementsStore<TopElementsString>("top-piql-queries", new TopElementsString("builder"),
                    numTopQueriesToCollect);

            topPiqlQueries.initiateAutoAging();

            File piqlStore = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.TOP_PIQL_QUERIES_STORE);
            // Restores the counts saved by persistTopPiqlQueries, so ranking continues across
            // restarts.
            topPiqlQueries.loadFromDisk(piqlStore);
            logger.info("Initialized to collect top " + numTopQueriesToCollect + " queries.");
        } else {
            // A null store turns tracking off; MultiLogSearcher and QueryCacheAssistant receive
            // null, and persistTopPiqlQueries does nothing.
            topPiqlQueries = null;
            logger.info("Disabled collecting top queries.");
        }

        // save top queries on disk every 15 mins or so
        long fifteenMinutes = 15 * 60 * 1000;

        // This Timer runs on a non-daemon thread and is scheduled even when tracking is off, in
        // which case each run does nothing; stop cancels it.
        persistTimer = new Timer("Persist top PIQL queries to disk");
        persistTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                persistTopPiqlQueries();
            }

        }, fifteenMinutes, fifteenMinutes);

        IndexBucketValidator bucketValidator = IndexBucketValidator.defaultValidator(bucketIndex);

        SchemaDiscoveryCandidateBucketSelector mlBucketSelector = new SchemaDiscoveryCandidateBucketSelector();

        // The cancellation expiration in minutes is converted to milliseconds, the same value
        // later given to the Thrift handler.
        PartialQueryResultManager workerQueryResultManager = new WorkerQueryResultManager(
                TimeUnit.MINUTES.toMillis(searcherConfig.getCancellationExpirationMins()));

        AliasStudent aliasStudent = (AliasStudent) AliasStudent.getServiceInstance();

        // The open searcher cap computed above limits how many searchers this manager keeps open
        // at once.
        indicesManager = new IndicesManager(indexStore, repoReader, ingestion.getIndexers(), openSearchersCap, ingestion.getBucketManager().getPartitions());

        multiLogSearcher = new MultiLogSearcher(indicesManager, bucketValidator, workerQueryResultManager,
                searcherConfig, queryCache, topPiqlQueries, aliasStudent.getQueryMutator(), mlBucketSelector);

        // Create a timestamp field cache
        long fieldCacheSize = calculateFieldCacheSizeCap(maxMemory, searcherConfig.getFieldCacheSizeHeapPercentage());
        TimestampFieldComparator.initFieldCache(fieldCacheSize);
        logger.info(String.format("Initialized timestamp field cache maximum size to be %d bytes %d ms after startup",
                fieldCacheSize, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - createTimeNano)));

        // We cannot tell when the aggregation maps will be created, so we assume up to three maps per search thread.
        long capacityPerMap = calculateAggregationMapSizeCap(maxMemory, multiLogSearcher.numThreads() * 3,
                searcherConfig.getAggregationMapSizeHeapPercentage());
        BoundedAggregationMap.configure(capacityPerMap,  searcherConfig.getAggregationMapBatchPrunePercentage());
        BoundedSizeSet.configure(searcherConfig.getAggregationEstimatorThreshold(), searcherConfig.getAggregationEstimatorBytes());
        logger.info("Configured aggregation map maximum size to be " + capacityPerMap + " bytes.");

        // 2% of the heap split per search thread, in integer arithmetic: an 8 GB heap with 16
        // threads gives about 10.7 million bytes each.
        MqrFinder.configure(2*maxMemory/100/multiLogSearcher.numThreads());

        long expirationMillis = TimeUnit.MINUTES.toMillis(searcherConfig.getCancellationExpirationMins());
        searchServer = new LogSearchThriftHandler(multiLogSearcher, repoReader, bucketValidator,
                expirationMillis, aliasStudent.getQueryMutator());
        // From here remote searches can arrive, before the cache priming handlers are registered
        // and before the indices manager is started.
        searchServer.start(registry);

        logger.info(String.format("Search server started %d ms after startup",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - createTimeNano)));

        QueryCacheAssistant assistant = new QueryCacheAssistant(multiLogSearcher, topPiqlQueries,
                numPrimingQueries, repoConfig.getWritersPerPartition());

        BucketManager bm = ingestion.getBucketManager();

        // register handlers to warm up cache for top queries before bucket gets archived

        if (numPrimingQueries > 0) {
            bm.registerHandler(BucketStatus.ARCHIVING, assistant);
            logger.info("Enabled proactive query cache priming.");
        } else {
            logger.info("Disabled proactive query cache priming.");
        }

        // register handlers to evict queries for old buckets from cache
        bm.registerHandler(BucketStatus.RETIRED, assistant);

        // register handler to find available buckets
        bm.registerHandler(BucketStatus.RETIRED, mlBucketSelector);

        // Lets the searcher thread pool's health monitor observe the ingestion parsing queue.
        ingestion.getDiskBackedParsingQueue().addObserver(new LogSearcherThreadPoolHealthMonitor(multiLogSearcher.getLogSearcherThreadPool()));

        indicesManager.start();

        logger.info(String.format("Log search service ready %d ms after startup",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - createTimeNano)));
    }

    /**
     * Writes to the same file that start loads from; does nothing when tracking is off.
     */
    private void persistTopPiqlQueries() {
        if (topPiqlQueries != null) {
            File piqlStore = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.TOP_PIQL_QUERIES_STORE);
            topPiqlQueries.persistToDisk(piqlStore);
        }
    }

    /**
     * The multi log searcher used by the search server.
     */
    private MultiLogSearcher multiLogSearcher;

    /**
     * The time as reported by System.nanoTime() at which this instance was created.
     */
    private final long createTimeNano = System.nanoTime();

    private IndicesManager indicesManager;

    /**
     * Ingestion is stopped first, then indices, searcher and Thrift server, phone home and the
     * timer. The final persist comes after the timer is cancelled, so the last counts are written
     * once more.
     */
    public void stop(ServiceRegistryClient registry) {

        ingestion.getDiskBackedParsingQueue().deleteObserver(new LogSearcherThreadPoolHealthMonitor(multiLogSearcher.getLogSearcherThreadPool()));

        ingestion.stop(registry);
        indicesManager.stop();
        multiLogSearcher.stop();
        if (searchServer != null) {
            searchServer.stop(registry);
        }
        if (phoneHome.isRunning()) {
            phoneHome.stop();
        }

        if (persistTimer != null) {
            persistTimer.cancel();
        }

        persistTopPiqlQueries();
    }

    /**
     * Nothing to do; configuration is read in start and changes are handled in reconfigureItself.
     */
    protected void configureItself() throws ConfigurationException {
    }

    @Override
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {

        logger.debug("reconfigureItself begin");

        LICacheConfig cacheConfig = ConfigurationHolder.getConfiguration(current, LICacheConfig.class);
        SearcherConfig searcherConfig = ConfigurationHolder.getConfiguration(current, SearcherConfig.class);
        if (cacheConfig != null || searcherConfig != null) {
            return true;
        }

        PhoneHomeConfig phConfig = ConfigurationHolder.getConfiguration(current, PhoneHomeConfig.class);
        //
        // Start or stop PhoneHome service if feedback option has changed.
        //
        if (phConfig != null && phoneHome != null) {
            if (!phConfig.getFeedback() && phoneHome.isRunning()) {
                phoneHome.stop();
            } else if (phConfig.getFeedback() && !phoneHome.isRunning()) {
                try {
                    // A failure to start is logged and swallowed, so reconfiguration goes on and
                    // the method still returns false.
                    phoneHome.start();
                } catch (Exception e) {
                    logger.error("Unable to start phonehome: " + e.toString());
                }
            }
        }

        if (dryRun) {
            logger.debug("reconfigureItself end (dryRun)");
            return false;
        }

        logger.debug("reconfigureItself end (end of function)");
        return false;
    }

    /**
     * Calculate the number of bytes that can be used for the field cache, as a percentage of the heap, rounded down
     * to whole megabytes and never less than the minimum field cache size.
     *
     * @param totalHeapBytes
     *            The total number of available heap in bytes.
     * @param percentage
     *            The configured percentage of heap that should be set aside for the field cache.
     * @return the field cache size cap in bytes
     */
    protected static long calculateFieldCacheSizeCap(long totalHeapBytes, int percentage) {
        // The long product is divided by a float, then truncated. A 4 GB heap at 5% gives
        // 214748364 bytes, which is 204 MB, returned as 204 * 1048576. At 0% the 8 MB floor
        // applies.
        long size = (long) (totalHeapBytes * percentage / 100.0f);
        long mb = 1024 * 1024;
        return Math.max(size / mb, MIN_FIELD_CACHE_SIZE_MB) * mb;
    }

    /**
     * Calculate the number of bytes that can be used for each aggregation map. The configured percentage of the heap
     * is divided evenly among the maximum number of concurrent maps that could exist, rounded down to whole megabytes
     * and never less than the minimum aggregation map size.
     *
     * @param totalHeapBytes
     *            The total number of available heap in bytes.
     * @param maxConcurrentMaps
     *            The maximum number of aggregation maps that could exist at the same time.
     * @param percentage
     *            The configured percentage of heap that should be set aside for aggregation maps.
     * @return the size cap per aggregation map in bytes
     */
    protected static long calculateAggregationMapSizeCap(long totalHeapBytes, int maxConcurrentMaps, int percentage) {
        // The heap share is divided by the number of maps before rounding down to megabytes. With
        // 8 GB, 10% and 48 maps this gives about 17.07 MB, returned as 17 MB, and very small
        // shares are raised to 5 MB.
        long size = (long) (totalHeapBytes * percentage / 100.0f / maxConcurrentMaps);
        long mb = 1024 * 1024;
        return Math.max(size / mb, MIN_AGGREGATION_MAP_SIZE_MB) * mb;
    }

    private static LogSearchWorkerService instance;

    /**
     * Synchronized, so concurrent first calls create only one instance; each later call returns
     * that same instance.
     */
    public synchronized static EmbeddedService getServiceInstance() {
        if (instance == null) {
            instance = new LogSearchWorkerService();
        }

        return instance;
    }

}
