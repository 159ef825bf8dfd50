/*
 * Runs cluster-wide log search and related lookups from one node. A search is first
 * syntax-checked, then registered by request token in a shared MasterQueryResultManager and placed
 * on a bounded queue; background QueueProcessor threads take it from there and fan it out to every
 * non-maintenance worker, while callers poll the manager for partial results. Other lookups (time
 * range, messages, log segments, indexed fields, autocomplete, query listing) fan out
 * synchronously through a WorkersResponseCollector, whose per-call aggregator merges the worker
 * replies. Cancellation goes to the workers and to the local master, one owning remote master, or
 * every remote master. Remote master stubs are gathered only when masterless search is enabled.
 */
package com.vmware.loginsight.analytics.distributed;

import com.google.common.base.Optional;
import com.vmware.loginsight.analytics.AutoCompleteFieldRequest;
import com.vmware.loginsight.analytics.AutoCompleteFieldResults;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.ErrorUtils;
import com.vmware.loginsight.analytics.FollowupResults;
import com.vmware.loginsight.analytics.GetIndexedFieldsRequest;
import com.vmware.loginsight.analytics.GetIndexedFieldsResponse;
import com.vmware.loginsight.analytics.LogQueryParser;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageLoader;
import com.vmware.loginsight.analytics.MoreResultsRequest;
import com.vmware.loginsight.analytics.QueryRequest;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.QueryStatusInfo;
import com.vmware.loginsight.analytics.QueryType;
import com.vmware.loginsight.analytics.RetrieveLogSegmentRequest;
import com.vmware.loginsight.analytics.RetrieveLogSegmentResponse;
import com.vmware.loginsight.analytics.RetrieveMessagesRequest;
import com.vmware.loginsight.analytics.RetrieveMessagesResponse;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.cluster.IClusterMembershipReader;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterCancellationManager;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.indexing.CommitMetaData;
import com.vmware.loginsight.indexing.IndexDirectory;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indexing.RAMIndexDirectory;
import com.vmware.loginsight.indexing.analysis.QueryTextAnalyzer;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.SyntaxRuntimeException;
import com.vmware.loginsight.piql.parser.PIQLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.thrift.TException;

/**
 * This class is responsible for implementing the search interface for the Log Insight cluster.
 */
public class DistributedLogSearcher implements IDistributedLogSearcher {
    private static final Logger logger = CustomLogger.getLogger(DistributedLogSearcher.class);

    /**
     * 30000 ms, returned by getTimeoutMillis and used as the stub timeout for every fan-out except
     * the search fan-out itself.
     */
    private static final int DEFAULT_RPC_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * 60000 ms, handed to ThriftUtils.deriveClientTimeoutMillis as the fallback when
     * processRequest derives the worker client timeout for a search.
     */
    private static final int SEARCH_RPC_TIMEOUT_FALLBACK = (int) TimeUnit.MINUTES.toMillis(1);
    /**
     * Short stub timeout that getTimeRange uses inside its one-minute window when some
     * non-maintenance node has no cached time range.
     */
    private static final int GET_TIME_RANGE_RPC_TIMEOUT_MILLIS = 500;
    /**
     * Upper bound in milliseconds that listQueries waits on each of its master and worker
     * collectors (30 minutes).
     */
    private static final long LIST_QUERY_COLLECTION_TIMEOUT = TimeUnit.MINUTES.toMillis(30);

    private static final String UNABLE_TO_CONTACT_WORKERS_ERROR = I18nUtil.getMessage("com.vmware.loginsight.analytics.distributed.DistributedLogSearcher.unableContactWorkers");
    private static final String INVALID_REQUEST_ERROR = I18nUtil.getMessage("com.vmware.loginsight.analytics.distributed.DistributedLogSearcher.invalidRequest");
    private static final String UNABLE_TO_GET_WORKER_RPC_STUBS_ERROR = I18nUtil.getMessage("com.vmware.loginsight.analytics.distributed.DistributedLogSearcher.unableGetWorkerRPCStubs");
    /**
     * Format string for one node, used by processRequest; MAINTENANCE_NODES_MESSAGE below is the
     * plural form and is chosen when more than one node is in maintenance.
     */
    private static final String MAINTENANCE_NODE_MESSAGE = I18nUtil.getMessage("com.vmware.loginsight.analytics.distributed.DistributedLogSearcher.messageMaintenanceNode");
    private static final String MAINTENANCE_NODES_MESSAGE = I18nUtil.getMessage("com.vmware.loginsight.analytics.distributed.DistributedLogSearcher.messageMaintenanceNodes");

    /**
     * Kept as a raw key rather than resolved text, because search passes it through
     * I18nUtil.encodeKey instead of looking the message up.
     */
    private static final String SYNTAX_ERROR_MESSAGE_KEY = "com.vmware.loginsight.analytics.distributed.DistributedLogSearcher.syntaxError";

    // we subtract this value from the wait time to allow travel time for the
    // result as it travels from master to client.
    protected static final long RELAY_WORST_DELAY_GUESS_MILLIS = 500;

    private final IClusterMembershipReader membershipReader;
    private final ISearchWorkerClientFactory workerFactory;
    private final ISearchMasterClientFactory masterFactory;
    private final ThreadPoolExecutor executor;
    private final MasterQueryResultManager partialResultManager;
    private final SearchRequestBlockingQueue requestQueue;
    private final SearcherConfig config;
    private final boolean isMasterless;
    /**
     * Keyed by node toString(), which is the same key format as the worker stub maps. It is handed
     * to each TimeRangeResponseAggregator, and getTimeRange checks it for a node's key when
     * choosing its timeout.
     */
    private final ConcurrentHashMap<String, TimeRange> workersTimeRangeCache = new ConcurrentHashMap<>();
    /**
     * Epoch millis marking the start of the current one-minute window in getTimeRange. It starts
     * at 0, so the first call always falls outside the window and resets it.
     */
    private final AtomicLong lastCacheFlush = new AtomicLong(0L);
    /**
     * Shared empty map returned when masterless search is off, so no map is allocated on each
     * call; the shown callers only test it for emptiness.
     */
    private final HashMap<String, LogSearchMaster.Iface> emptyMasters = new HashMap<>(0);
    /**
     * Reader over an empty in-memory index, built once per class load. Its only use is to
     * construct the LogQueryParser that search uses for syntax validation; no data is ever read
     * through it.
     */
    private static IndexReader dummyIndexReader;
    static {
        try {
            IndexDirectory indexDir = new RAMIndexDirectory(null, new BucketId().setUuid(new UUID(0, 0).toString()));
            // A writer is created on the main directory before a reader is opened over it. An
            // IOException from either step becomes an IllegalStateException thrown from the static
            // initializer, so the class cannot load without this reader.
            Indexer.newIndexWriter(indexDir.getMainIndexDirectory());
            dummyIndexReader = DirectoryReader.open(indexDir.getMainIndexDirectory());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create an empty RAMDirectory", e);
        }
    }

    public DistributedLogSearcher(SearcherConfig config, IClusterMembershipReader membershipReader, ISearchWorkerClientFactory workerFactory,
            ISearchMasterClientFactory masterFactory, ThreadPoolExecutor executor) {
        // Builds a result manager whose expiration comes from config minutes converted to millis,
        // e.g. 10 minutes gives 600000 ms.
        this(config, new MasterQueryResultManager(TimeUnit.MINUTES.toMillis(config.getCancellationExpirationMins())), membershipReader, workerFactory,
                masterFactory, executor);
    }

    public DistributedLogSearcher(SearcherConfig config, MasterQueryResultManager partialResultManager, IClusterMembershipReader membershipReader,
            ISearchWorkerClientFactory workerFactory, ISearchMasterClientFactory masterFactory, ThreadPoolExecutor executor) {
        this.config = config;
        this.isMasterless = config.getMasterlessSearchEnabled();
        this.membershipReader = membershipReader;
        this.workerFactory = workerFactory;
        this.masterFactory = masterFactory;
        // The pending queue is bounded by the configured capacity. A full queue makes search
        // reject the request rather than block.
        this.requestQueue = new SearchRequestBlockingQueue(config.getPendingQueueCapacity(), config.getPendingLowPriorityQueries());
        this.executor = executor;
        this.partialResultManager = partialResultManager;

        int concurrentQueries = config.getConcurrentDistributedQueries();
        // -1 means "derive from the CPU count", e.g. 8 available processors gives 16 concurrent
        // queries.
        if (concurrentQueries == -1) {
            // default the number of concurrent queries to double the cpu count
            concurrentQueries = 2 * Runtime.getRuntime().availableProcessors();
        }

        // Each QueueProcessor loops until interrupted, so these tasks permanently occupy that many
        // threads of the same executor that the WorkersResponseCollector instances also run on.
        for (int i = 0; i < concurrentQueries; i++) {
            this.executor.execute(new QueueProcessor());
        }

        logger.info("Initialized pending query queue size as " + config.getPendingQueueCapacity() + ", max concurrent distributed queries as "
                + concurrentQueries);
    }

    @Override
    public SearchResults search(QueryRequest req, long waitMillis) {
        // The query is parsed only to validate it; the parsed result is thrown away. Any failure
        // returns a QUERY_SYNTAX_ERROR result before anything is registered or queued.
        LogQueryParser queryParser = new LogQueryParser(dummyIndexReader, new QueryTextAnalyzer(),
                config.getOptimizationRegexFieldValueLengthThreshold());
        try {
            PIQLQuery piqlQuery = PIQLParser.parse(req.query);
            // Only the first defined item of the parsed PIQL query is checked through the DNF
            // parse.
            queryParser.parseUsingDNF(piqlQuery.definedItems.get(0));
        } catch (ParseException e) {
            return ErrorUtils.newErroredResult(req.requestToken, ErrorCode.QUERY_SYNTAX_ERROR, ErrorUtils.niceQueryParsingError(e));
        } catch (SyntaxRuntimeException e) {
            // For this exception the client gets the encoded message key rather than the exception
            // text, and the full exception is logged. Other exceptions return their raw message
            // without logging.
            String errorMessageKeyEncoded = I18nUtil.encodeKey(SYNTAX_ERROR_MESSAGE_KEY);
            logger.error(e.getMessage(), e);
            return ErrorUtils.newErroredResult(req.requestToken, ErrorCode.QUERY_SYNTAX_ERROR, errorMessageKeyEncoded);
        } catch (Exception e) {
            return ErrorUtils.newErroredResult(req.requestToken, ErrorCode.QUERY_SYNTAX_ERROR, e.getMessage());
        }

        // Built from the client's original query. Its rewrittenQuery is what the workers run,
        // while the result entry keeps both the original request and the transformer.
        GroupKeyTransformer keyTransformer = new GroupKeyTransformer(req.query);

        // One arrival timestamp is shared by the status and the queued request, so both measure
        // from the same instant.
        long arrival = System.currentTimeMillis();
        SearchRequest searchRequest = searchRequestForQueryRequest(req);
        QueryStatusInfo status = new QueryStatusInfo(arrival);
        // The entry is marked pending before it can be seen through the manager or the queue.
        status.setPending(true);

        MasterQueryResultEntry entry = new MasterQueryResultEntry(searchRequest, status, req.clientInfo, keyTransformer);
        // Request tokens must be unique. A duplicate is rejected here, before anything is queued,
        // so the existing entry is left untouched.
        if (!partialResultManager.insertEntry(entry, req.requestToken)) {
            return ErrorUtils.newErroredResult(req.requestToken, ErrorCode.REQUEST_TOKEN_ALREADY_EXISTS);
        }

        // the workers receive the query as rewritten by the group key transformer
        SearchRequest reqRevert = new SearchRequest().setQuery(keyTransformer.rewrittenQuery).setResultsFrom(1)
                .setResultsTo(req.resultsTo).setRequestToken(req.requestToken).setPriority(req.priority).setClientInfo(req.clientInfo);

        // The worker copy always starts at result 1 and keeps resultsTo, so a client asking for
        // rows 51..100 has workers return rows 1..100. sourceQuery and fieldsToExtract are not
        // copied into it.
        SearchRequestBlockingQueue.Request workerRequest = new SearchRequestBlockingQueue.Request(reqRevert, arrival, entry, waitMillis);
        // When the queue refuses the request, the entry inserted above is removed, so no entry is
        // left that no processor will ever fill and the token can be reused.
        if (!requestQueue.offer(workerRequest)) {
            partialResultManager.removeEntry(req.requestToken);
            return ErrorUtils.newErroredResult(req.requestToken, ErrorCode.REQUEST_REJECTED);
        }

        // The caller blocks on its own token with the same waitMillis, so a search returns
        // whatever partial result exists when the wait ends.
        FollowupResults results = getMoreResults(new MoreResultsRequest().setToken(req.requestToken).setTerminate(false), waitMillis);
        // Null results come from getMoreResults when waitForResult found no entry; that case is
        // reported as ALREADY_CANCELLED.
        if (results.results != null) {
            return results.results;
        } else {
            return ErrorUtils.newErroredResult(req.requestToken, ErrorCode.ALREADY_CANCELLED);
        }
    }

    @Override
    public FollowupResults getMoreResults(MoreResultsRequest request, long waitMillis) {
        // Blocks up to waitMillis for the token's entry. A null entry is returned to the caller as
        // a FollowupResults holding two nulls.
        MasterQueryResultEntry e = partialResultManager.waitForResult(request.getToken(), waitMillis);
        if (e == null) {
            return new FollowupResults(null, null);
        }

        SearchResults r = e.getCurrentResult();
        // Logs the first-response and last-response timings; logLandmark skips a value when it is
        // negative.
        logLandmarks(e, r);

        // moreToFollow is set only while the token is still registered in the manager after this
        // read; otherwise the flag is left as the result has it.
        boolean hasMore = partialResultManager.exists(request.getToken());
        if (hasMore) {
            r.setMoreToFollow(true);
        }
        return new FollowupResults(e.getRequest(), r);
    }

    @Override
    public SearchResults relayMoreResults(MasterMoreResultsRequest request, long waitMillis) {
        // The routing token carries the owning node's token and the query token, which are
        // unpacked here.
        Optional<Pair<String, String>> p = RoutingTokenUtil.extractNodeAndRequestTokens(request.getRoutingToken());
        String nodeToken = p.get().getFirst();
        String queryToken = p.get().getSecond();

        // lookup the node, then the master stub, and then invoke rpc
        StrataNodeInfo matching = nodeForToken(nodeToken);
        // An unknown node token means no cluster member owns this query, so the call answers
        // REQUEST_TOKEN_UNKNOWN without any RPC.
        if (matching == null) {
            logger.warn("The request has an unknown query owner node, probably bad routing token passed in, node-token =" + nodeToken
                    + ", query-token = " + queryToken);
            return ErrorUtils.newErroredResult(queryToken, ErrorCode.REQUEST_TOKEN_UNKNOWN);
        }
        // A query owner in maintenance is not contacted; the call returns
        // SEARCH_OWNER_UNAVAILABLE.
        if (matching.getStatus() == StrataNodeStatus.MAINTENANCE) {
            logger.warn("The request has an in-maintenance query owner node, node-token =" + nodeToken + ", query-token = " + queryToken);
            return ErrorUtils.newErroredResult(queryToken, ErrorCode.SEARCH_OWNER_UNAVAILABLE);
        }

        // Leaves 500 ms for the result to travel back, clamped at 0. For example, waitMillis 2000
        // gives a relay wait of 1500 and a stub timeout of 2000, while waitMillis 200 gives a
        // relay wait of 0 and a stub timeout of 500.
        long relayWaitMillis = waitMillis - RELAY_WORST_DELAY_GUESS_MILLIS;
        relayWaitMillis = Math.max(0L, relayWaitMillis);

        // The stub timeout adds the travel allowance back and is capped at Integer.MAX_VALUE, so a
        // very large waitMillis cannot overflow the int.
        LogSearchMaster.Iface stub = masterFactory.getMasterStub(matching,
                (int) Math.min(relayWaitMillis + RELAY_WORST_DELAY_GUESS_MILLIS, Integer.MAX_VALUE));
        if (stub == null) {
            logger.warn("The request has an unavailable query owner node, node-token =" + nodeToken + ", query-token = " + queryToken);
            return ErrorUtils.newErroredResult(queryToken, ErrorCode.SEARCH_OWNER_UNAVAILABLE);
        }

        // The owning master's own getMoreResults does the waiting; any Thrift failure is reported
        // as SEARCH_OWNER_UNAVAILABLE.
        try {
            return stub.getMoreResults(request, relayWaitMillis);
        } catch (TException e) {
            return ErrorUtils.newErroredResult(queryToken, ErrorCode.SEARCH_OWNER_UNAVAILABLE);
        }
    }

    @Override
    public void cancel(String requestOrRoutingToken) {
        // The argument may be a plain request token or a routing token. A present embedded request
        // token is what marks it as a routing token.
        Optional<String> embeddedRequestToken = RoutingTokenUtil.extractRequestToken(requestOrRoutingToken);
        boolean cancelByRoutingToken = embeddedRequestToken.isPresent();
        String requestToken = cancelByRoutingToken ? embeddedRequestToken.get() : requestOrRoutingToken;
        Optional<String> embeddedNodeToken = RoutingTokenUtil.extractNodeToken(requestOrRoutingToken);

        String tokenLogging = cancelByRoutingToken ? "routingToken = " + requestOrRoutingToken : "requestToken = " + requestToken;
        logger.info("Try to cancel a global query: " + tokenLogging);

        // cancel on workers always.
        WorkersResponseCollector<LogSearchWorker.Iface, Void, Void> workerCollector = cancelWorkersRemote(requestToken);
        // Stays null when the query is cancelled only on the local master, so the wait below is
        // skipped.
        WorkersResponseCollector<LogSearchMaster.Iface, Void, Void> masterCollector = null;

        // without routing info cancel on all masters, otherwise only on the owning master

        if (!cancelByRoutingToken) {
            // Always cancel locally if there is no routing info
            logger.info("Cancel by request token with no routing info, broadcasting to ALL query masters, requestToken: " + requestToken);
            // Without routing info the owner is unknown, so the query is cancelled locally and
            // also on every other non-maintenance master. Those remote masters exist only in
            // masterless mode.
            cancelLocal(requestToken);
            masterCollector = cancelMastersRemote(Optional.absent(), requestToken);
        } else if (embeddedNodeToken.get().equalsIgnoreCase(membershipReader.getSelfNode().getToken())) {
            logger.info("Cancel by routing token, serving request at the local query master: routingToken: " + requestOrRoutingToken
                    + ": {requestToken: " + requestToken + ", NodeToken: " + embeddedNodeToken.get() + "}");
            // The routing token names this node, so no remote master call is made.
            cancelLocal(requestToken);
        } else {
            logger.info("Cancel by routing token, routing request to a remote query master: routingToken: " + requestOrRoutingToken + ": {requestToken: "
                    + requestToken + ", NodeToken: " + embeddedNodeToken.get() + "}");
            // Only the owning remote master is asked. If that node is unknown or has no stub, the
            // helper returns null and only the worker cancellation is awaited.
            masterCollector = cancelMastersRemote(embeddedNodeToken, requestToken);
        }

        // TODO timeout for wait-for-cancellation
        if (workerCollector != null) {
            // Both collectors were started before either is awaited, so workers and masters cancel
            // in parallel. collectResults blocks until each finishes.
            workerCollector.collectResults();
        }
        if (masterCollector != null) {
            masterCollector.collectResults();
        }
        logger.info("Cancel request completed successfully, " + tokenLogging);
    }

    @Override
    public void cancelLocal(String requestToken) {
        logger.info("Cancelling on local query-master, requestToken = " + requestToken);
        // Sets the global cancellation flag, removes a still-queued request so no processor starts
        // it, and then cancels the result entry. processRequest checks the manager's cancel state
        // for requests a processor has already taken.
        LogSearchMasterCancellationManager.getInstance().cancel(requestToken);
        requestQueue.remove(requestToken);
        partialResultManager.cancel(requestToken);
        logger.info("Cancel local query-master request completed successfully, requestToken = " + requestToken);
    }

    @Override
    public boolean isCancelled(String requestToken) {
        // Reads the process-wide cancellation manager, not partialResultManager, so it reflects
        // cancelLocal's first step.
        return LogSearchMasterCancellationManager.getInstance().isCancelled(requestToken);
    }

    @Override
    public List<QueryStatus> listQueries() {
        // The timestamp only ties the entry and exit debug lines together.
        long timestamp = System.currentTimeMillis();
        logger.debug("listQueries entered: " + timestamp);

        WorkersResponseCollector<LogSearchWorker.Iface, Void, List<QueryStatus>> workersCollector = null;
        WorkersResponseCollector<LogSearchMaster.Iface, Void, List<QueryStatus>> mastersCollector = null;

        // Get list queries from worker RPC services
        Map<String, LogSearchWorker.Iface> workers = getNonMaintenanceWorkerStubs(getTimeoutMillis());
        // The worker collector is started here but awaited only at the end, so worker calls
        // overlap with the master work below.
        if (!workers.isEmpty()) {
            ListQueriesResponseAggregator workersAggregator = new ListQueriesResponseAggregator();
            workersCollector = new WorkersResponseCollector<>(executor, workers, workersAggregator);
            workersCollector.start();
        }

        // Send list query request to all other master services
        Map<String, LogSearchMaster.Iface> masters = getNonMaintenanceMasterStubs(getTimeoutMillis());
        // One aggregator collects local, remote-master and worker listings; its success responses
        // are the method's result.
        ListQueriesMasterResponseAggregator mastersAggregator = new ListQueriesMasterResponseAggregator();

        // Get list queries for the local master (what's owned by the local node)
        List<QueryStatus> queriesOnLocalMaster = listQueriesLocal();
        // The local master's queries are added directly under the self node's string key, because
        // the master stub lookup skips this node.
        mastersAggregator.aggregateNodeResponse(membershipReader.getSelfNode().toString(), queriesOnLocalMaster);

        // Remote master calls are started only when other non-maintenance masters exist, which
        // requires masterless mode.
        if (!masters.isEmpty()) {
            // Except local master
            mastersCollector = new WorkersResponseCollector<>(executor, masters, mastersAggregator);
            mastersCollector.start();
        }

        // gather response from all masters
        if (!masters.isEmpty()) {
            // Waits at most LIST_QUERY_COLLECTION_TIMEOUT for the remote masters before merging
            // worker results.
            mastersCollector.collectResults(LIST_QUERY_COLLECTION_TIMEOUT);
        }

        if (!workers.isEmpty()) {
            // Worker listings are merged into the masters' aggregator rather than returned
            // separately.
            mastersAggregator.aggregateWorkersListQueryResponse(workersCollector.collectResults(LIST_QUERY_COLLECTION_TIMEOUT));
        }

        logger.debug("listQueries exit: " + timestamp);
        return mastersAggregator.getAllSuccessResponse();
    }

    @Override
    public List<QueryStatus> listQueriesLocal() {
        return partialResultManager.listQueries();
    }

    @Override
    public AutoCompleteFieldResults autoCompleteField(AutoCompleteFieldRequest request) {
        Map<String, LogSearchWorker.Iface> workers = getNonMaintenanceWorkerStubs(getTimeoutMillis());
        // With no reachable workers the caller gets an empty list flagged incomplete rather than
        // an error.
        if (workers.isEmpty()) {
            logger.warn("Unable to serve autoCompleteField request because there are no known non-maintenance workers");
            return new AutoCompleteFieldResults().setResults(Collections.emptyList()).setIncompleteResults(true);
        }
        AutoCompleteFieldResponseAggregator aggregator = new AutoCompleteFieldResponseAggregator(request);
        WorkersResponseCollector<LogSearchWorker.Iface, AutoCompleteFieldRequest, AutoCompleteFieldResults> collector = new WorkersResponseCollector<>(
                executor, workers, aggregator);
        collector.start();
        // Blocks until the collector has merged the per-worker autocomplete answers.
        return collector.collectResults();
    }

    @Override
    public TimeRange getTimeRange() {
        // Example: the first call after start sees lastCacheFlush 0, takes the else branch, stamps
        // now and keeps 30 s. A call 10 s later, with a non-maintenance node missing from the
        // cache, drops the timeout to 500 ms.
        int timeoutMillis = getTimeoutMillis();
        // within a minute of the last cache flush, use the short timeout if a non-maintenance worker has no cached time range
        List<StrataNodeInfo> nodeStatus = membershipReader.getClusterNodes();
        // The short timeout applies only inside the one-minute window. Once the window passes, the
        // timestamp is reset and that call uses the default timeout.
        if (this.lastCacheFlush.get() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1)) {
            for (StrataNodeInfo w : nodeStatus) {
                // Cache keys use node toString(), matching the stub map keys filled by
                // getNonMaintenanceWorkerStubs.
                if (w.getStatus() != StrataNodeStatus.MAINTENANCE && !workersTimeRangeCache.containsKey(w.toString())) {
                    timeoutMillis = GET_TIME_RANGE_RPC_TIMEOUT_MILLIS;
                    break;
                }
            }
        } else {
            lastCacheFlush.set(System.currentTimeMillis());
        }

        Map<String, LogSearchWorker.Iface> workers = getNonMaintenanceWorkerStubs(timeoutMillis);

        if (workers.isEmpty()) {
            logger.warn("Unable to serve getTimeRange request because there are no known non-maintenance workers");
            // With no reachable workers the result is the invalid time range rather than an
            // exception.
            return CommitMetaData.invalidTimeRange();
        }
        // The aggregator receives the queried node keys and the shared cache.
        TimeRangeResponseAggregator aggregator = new TimeRangeResponseAggregator(workers.keySet(), workersTimeRangeCache);
        WorkersResponseCollector<LogSearchWorker.Iface, Void, TimeRange> collector = new WorkersResponseCollector<>(executor, workers, aggregator);
        collector.start();
        return collector.collectResults();
    }

    @Override
    public RetrieveMessagesResponse retrieveMessages(RetrieveMessagesRequest req) {
        Map<String, LogSearchWorker.Iface> workers = getNonMaintenanceWorkerStubs(getTimeoutMillis());
        // With no reachable workers, one empty placeholder message is returned per requested id,
        // so the reply still has one entry per id, plus an error.
        if (workers.isEmpty()) {
            logger.warn("Unable to serve retrieveMessages request because there are no known non-maintenance workers");

            List<LogMessage> messages = new ArrayList<>(req.getMessageIdsSize());
            for (int i = 0; i < req.getMessageIdsSize(); i++) {
                messages.add(MessageLoader.emptyMessage());
            }
            return new RetrieveMessagesResponse().setMessages(messages).setError(UNABLE_TO_CONTACT_WORKERS_ERROR);
        }
        // Checked after the worker lookup, so an empty request still reports the
        // unreachable-workers error when no workers exist.
        if (req.getMessageIdsSize() == 0) {
            return new RetrieveMessagesResponse().setMessages(Collections.<LogMessage>emptyList());
        }

        // A single null id or missing bucket id rejects the whole request with
        // INVALID_REQUEST_ERROR and no messages.
        for (MessageIdTimestamp m : req.getMessageIds()) {
            if (m == null || m.getBucketId() == null) {
                return new RetrieveMessagesResponse().setError(INVALID_REQUEST_ERROR);
            }
        }

        RetrieveMessagesResponseAggregator aggregator = new RetrieveMessagesResponseAggregator(req);
        WorkersResponseCollector<LogSearchWorker.Iface, RetrieveMessagesRequest, RetrieveMessagesResponse> collector = new WorkersResponseCollector<>(
                executor, workers, aggregator);
        collector.start();
        return collector.collectResults();
    }

    @Override
    public RetrieveLogSegmentResponse retrieveLogSegment(RetrieveLogSegmentRequest request) {
        Map<String, LogSearchWorker.Iface> workers = getNonMaintenanceWorkerStubs(getTimeoutMillis());
        if (workers.isEmpty()) {
            logger.warn("Unable to serve retrieveLogSegment request because there are no known non-maintenance workers");
            // NO_LOG_SEGMENT is not defined in this class; it comes from the implemented
            // interface.
            return new RetrieveLogSegmentResponse().setSegment(NO_LOG_SEGMENT).setError(UNABLE_TO_GET_WORKER_RPC_STUBS_ERROR);
        }

        RetrieveSegmentResponseAggregator aggregator = new RetrieveSegmentResponseAggregator(request);
        WorkersResponseCollector<LogSearchWorker.Iface, RetrieveLogSegmentRequest, RetrieveLogSegmentResponse> collector = new WorkersResponseCollector<>(
                executor, workers, aggregator);
        collector.start();

        return collector.collectResults();
    }

    @Override
    public GetIndexedFieldsResponse getIndexedFields(GetIndexedFieldsRequest req) {
        Map<String, LogSearchWorker.Iface> workers = getNonMaintenanceWorkerStubs(getTimeoutMillis());
        if (workers.isEmpty()) {
            logger.warn("Unable to serve getIndexedFields request because there are no known non-maintenance workers");
            // The no-worker reply carries an empty field list alongside the error.
            return new GetIndexedFieldsResponse().setFields(Collections.emptyList()).setError(UNABLE_TO_GET_WORKER_RPC_STUBS_ERROR);
        }

        GetIndexedFieldsResponseAggregator aggregator = new GetIndexedFieldsResponseAggregator(req);
        WorkersResponseCollector<LogSearchWorker.Iface, GetIndexedFieldsRequest, GetIndexedFieldsResponse> collector = new WorkersResponseCollector<>(
                executor, workers, aggregator);
        collector.start();

        return collector.collectResults();
    }

    @Override
    public void stop() {
        // Only the result manager is stopped; the QueueProcessor tasks keep running until their
        // executor interrupts them.
        partialResultManager.stop();
    }

    /**
     * Overridable hook through which processRequest finishes every entry it handles, on the error
     * path and in its finally block.
     */
    protected void setResultComplete(String token) {
        partialResultManager.setResultComplete(token);
    }

    /**
     * Overridable; every non-search fan-out and each cancellation stub lookup reads its timeout
     * from here.
     */
    protected int getTimeoutMillis() {
        return DEFAULT_RPC_TIMEOUT_MILLIS;
    }

    // Tries to cancel across all workers in strata cluster

    private WorkersResponseCollector<LogSearchWorker.Iface, Void, Void> cancelWorkersRemote(String requestToken) {
        // Returns a started but unawaited collector, or null when no worker is reachable; cancel
        // does the waiting.
        Map<String, LogSearchWorker.Iface> workers = getNonMaintenanceWorkerStubs(getTimeoutMillis());
        WorkersResponseCollector<LogSearchWorker.Iface, Void, Void> wColl = null;
        if (!workers.isEmpty()) {
            WorkerCancellationAggregator wAgg = new WorkerCancellationAggregator(requestToken);
            wColl = new WorkersResponseCollector<>(executor, workers, wAgg);
            wColl.start();
        } else {
            logger.warn("Unable to cancel query on workers because there are no known non-maintenance workers, token = " + requestToken);
        }
        return wColl;
    }

    // Tries to cancel on all masters or the master identified by nodeToken if its
    // present

    private WorkersResponseCollector<LogSearchMaster.Iface, Void, Void> cancelMastersRemote(Optional<String> optionalNodeToken, String requestToken) {
        // Stays null when a named node is unknown or yields no stub, which the check below treats
        // like an empty map.
        Map<String, LogSearchMaster.Iface> masters = null;
        if (!optionalNodeToken.isPresent()) {
            masters = getNonMaintenanceMasterStubs(getTimeoutMillis());
        } else {
            LogSearchMaster.Iface stub = null;
            StrataNodeInfo node = nodeForToken(optionalNodeToken.get());
            // An unknown node token skips the stub lookup and leaves the stub null.
            if (node != null) {
                stub = masterFactory.getMasterStub(node, getTimeoutMillis());
            }
            if (stub != null) {
                masters = new HashMap<>(1);
                masters.put(node.toString(), stub);
            }
        }

        WorkersResponseCollector<LogSearchMaster.Iface, Void, Void> mColl = null;
        // No collector is made when there is nothing to call; the caller then skips waiting.
        if (masters != null && !masters.isEmpty()) {
            SearchMastersCancellationAggregator mAgg = new SearchMastersCancellationAggregator(requestToken);
            mColl = new WorkersResponseCollector<>(executor, masters, mAgg);
            mColl.start();
        }
        return mColl;
    }

    /**
     * Returns the query master stubs of the other non-maintenance nodes, or an empty map when masterless search is disabled.
     */
    private Map<String, LogSearchMaster.Iface> getNonMaintenanceMasterStubs(int timeout) {
        return getNonMaintenanceMasterStubs(timeout, null);
    }

    /**
     * Remote masters exist only in masterless mode; otherwise every caller sees the shared empty
     * map.
     */
    private Map<String, LogSearchMaster.Iface> getNonMaintenanceMasterStubs(int timeout, AtomicInteger maintenanceCount) {
        if (!isMasterless) {
            return emptyMasters;
        }

        List<StrataNodeInfo> nodeStatus = membershipReader.getClusterNodes();
        HashMap<String, LogSearchMaster.Iface> masters = new HashMap<>(nodeStatus.size());
        StrataNodeInfo me = membershipReader.getSelfNode(); // skip self
        int maint = 0;
        for (StrataNodeInfo n : nodeStatus) {
            // The self node is excluded because its master is always handled locally through
            // cancelLocal or listQueriesLocal.
            if (n.getToken().equalsIgnoreCase(me.getToken()) || n.getStatus() == StrataNodeStatus.MAINTENANCE) {
                maint++;
                continue;
            }
            // Nodes whose stub comes back null are dropped without being counted, and stubs are
            // keyed by node toString().
            LogSearchMaster.Iface w = masterFactory.getMasterStub(n, timeout);
            if (w != null) {
                masters.put(n.toString(), w);
            }
        }
        if (maintenanceCount != null) {
            maintenanceCount.set(maint);
        }
        return masters;
    }

    private Map<String, LogSearchWorker.Iface> getNonMaintenanceWorkerStubs(int timeout) {
        return getNonMaintenanceWorkerStubs(timeout, null);
    }

    /**
     * Unlike the master lookup, this includes the self node, since the local node also acts as a
     * worker.
     */
    private Map<String, LogSearchWorker.Iface> getNonMaintenanceWorkerStubs(int timeout, AtomicInteger maintenanceCount) {
        List<StrataNodeInfo> nodeStatus = membershipReader.getClusterNodes();
        HashMap<String, LogSearchWorker.Iface> workers = new HashMap<>(nodeStatus.size());
        int maint = 0;
        for (StrataNodeInfo n : nodeStatus) {
            if (n.getStatus() == StrataNodeStatus.MAINTENANCE) {
                maint++;
                continue;
            }
            // A null stub drops the node silently. Workers plus the maintenance count can
            // therefore be fewer than the cluster nodes, and only maintenance nodes are reported
            // in the warning.
            LogSearchWorker.Iface w = workerFactory.getWorkerStub(n, timeout);
            if (w != null) {
                workers.put(n.toString(), w);
            }
        }
        // The count is written only when a holder is passed; processRequest uses it to attach the
        // maintenance warning.
        if (maintenanceCount != null) {
            maintenanceCount.set(maint);
        }
        return workers;
    }

    private void logLandmarks(MasterQueryResultEntry entry, SearchResults results) {
        // Called on every getMoreResults poll; each timing is logged only when its getter returns
        // a non-negative value.
        logLandmark(entry.getRequest(), results, true, entry.getAndSquelchFirstResponseMillis());
        logLandmark(entry.getRequest(), results, false, entry.getAndSquelchLastResponseMillis());
    }

    /**
     * Matches node tokens case-insensitively and takes the first match. Returns null when no
     * member matches.
     */
    private StrataNodeInfo nodeForToken(String nodeToken) {
        List<StrataNodeInfo> members = membershipReader.getClusterNodes();
        StrataNodeInfo matching = null;
        for (StrataNodeInfo n : members) {
            if (n.getToken().equalsIgnoreCase(nodeToken)) {
                matching = n;
                break;
            }
        }
        return matching;
    }

    private void logLandmark(SearchRequest request, SearchResults results, boolean first, long responseMillis) {
        // A negative responseMillis suppresses the log line, and a null progress is logged as 0.
        if (responseMillis >= 0) {
            String adjective = first ? "first" : "last";
            logger.info("Master returned " + adjective + " result: token: " + request.getRequestToken() + ", type: " + QueryType.forQuery(request.getQuery())
                    + ", " + request.getClientInfo() + ", " + adjective + "-response-time: " + responseMillis + " msec" + " progress: "
                    + (results.getProgress() == null ? 0 : results.getProgress().getPercentage()));
        }
    }

    /**
     * Full copy of the client request, keeping resultsFrom, sourceQuery and fieldsToExtract. It is
     * what the result entry stores, unlike the reduced copy sent to the workers.
     */
    private SearchRequest searchRequestForQueryRequest(QueryRequest req) {
        SearchRequest searchRequest = new SearchRequest().setQuery(req.query).setSourceQuery(req.sourceQuery).setResultsFrom(req.resultsFrom)
                .setResultsTo(req.resultsTo).setRequestToken(req.requestToken).setPriority(req.priority).setClientInfo(req.clientInfo)
                .setFieldsToExtract(req.fieldsToExtract);

        return searchRequest;
    }

    /**
     * Each instance runs forever on the executor, taking queued searches and driving their worker
     * fan-out to completion.
     */
    private class QueueProcessor implements Runnable {
        // the minimum wait time that passes through as the query processing timeout
        final long MINIMUM_WAIT_MILLIS = 10l;

        @Override
        public void run() {
            while (true) {
                try {
                    // take blocks until a request is queued. An interrupt ends this processor,
                    // while any other exception is logged and the loop continues.
                    processRequest(requestQueue.take());
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    logger.error("Caught an exception while processing request", e);
                }
            }
        }

        void processRequest(SearchRequestBlockingQueue.Request queueRequest) {
            String token = queueRequest.request.getRequestToken();
            // A query cancelled while it waited in the queue returns without contacting any
            // worker.
            if (partialResultManager.isCancelled(token)) {
                // query has been canceled - don't run it
                return;
            }

            // The travel allowance is subtracted and the result floored at 10 ms: 5000 gives 4500
            // and 300 gives 10. Long.MAX_VALUE, meaning no limit, passes through unchanged.
            long waitMillis = queueRequest.waitMillis < Long.MAX_VALUE ? Math.max(queueRequest.waitMillis - RELAY_WORST_DELAY_GUESS_MILLIS, MINIMUM_WAIT_MILLIS)
                    : Long.MAX_VALUE;
            // The RPC client timeout is derived from the worker wait, with the one-minute value as
            // the fallback.
            int clientTimeout = ThriftUtils.deriveClientTimeoutMillis(waitMillis, SEARCH_RPC_TIMEOUT_FALLBACK);
            logger.info("QueueProcessor started processing search request, token=" + token + " waitMillis=" + waitMillis + " clientTimeout=" + clientTimeout);
            AtomicInteger maintenanceNodes = new AtomicInteger(0);
            // Also counts the maintenance nodes that were skipped, for the warning below.
            Map<String, LogSearchWorker.Iface> workers = getNonMaintenanceWorkerStubs(clientTimeout, maintenanceNodes);
            if (workers.isEmpty()) {
                logger.warn("Unable to serve search request because there are no known non-maintenance workers, token = " + token);
                // With no workers, the entry is finished with an error instead of being left
                // pending.
                ErrorUtils.markError(partialResultManager, token, ErrorCode.CLIENT_STUBS_NOT_INITIALZED);
                setResultComplete(token);
                return;
            }

            // Records how many worker replies the entry should expect, before any reply can
            // arrive.
            queueRequest.entry.setExpectedWorkers(workers.size());

            SearchResponseAggregator aggregator = new SearchResponseAggregator(queueRequest.request, partialResultManager, waitMillis);
            // Maintenance nodes do not stop the search; an error noting that results may be
            // partial is attached, e.g. a count of 2 selects the plural message.
            if (maintenanceNodes.get() > 0) {
                String m = String.format(maintenanceNodes.get() > 1 ? MAINTENANCE_NODES_MESSAGE : MAINTENANCE_NODE_MESSAGE, maintenanceNodes.get());
                ErrorUtils.markError(partialResultManager, token, ErrorCode.MAINTENANCE_NODES, m);
            }

            try {
                WorkersResponseCollector<LogSearchWorker.Iface, SearchRequest, Void> c = new WorkersResponseCollector<>(executor, workers, aggregator);
                c.start();
                c.collectResults();
            } finally {
                setResultComplete(token);
                logger.info("QueueProcessor Completed collecting results from workers for query " + queueRequest.request.getRequestToken());
            }
        }
    }
}
