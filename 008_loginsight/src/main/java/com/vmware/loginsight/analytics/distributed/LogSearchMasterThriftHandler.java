/*
 * Serves the master side of distributed log search over Thrift: each call is checked, turned into
 * the worker-side request type, and passed either to the inherited logSearcher or to the
 * distributed searcher. search registers the request token with the cancellation manager,
 * delegates to doSearch, and releases the token in a finally block. doSearch checks license, token
 * and prior cancellation before it runs the query and stamps the request and routing tokens on the
 * results. getMoreResults decodes a routing token to decide whether to serve a continuation
 * locally or relay it to another node. Host inventory queries are parsed as PIQL and answered from
 * the host database instead of the searcher.
 */
package com.vmware.loginsight.analytics.distributed;

import com.google.common.base.Optional;
import com.vmware.loginsight.analytics.AutoCompleteFieldRequest;
import com.vmware.loginsight.analytics.AutoCompleteFieldResults;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.ErrorUtils;
import com.vmware.loginsight.analytics.GetIndexedFieldsRequest;
import com.vmware.loginsight.analytics.GetIndexedFieldsResponse;
import com.vmware.loginsight.analytics.ISearchResultsMutator;
import com.vmware.loginsight.analytics.IngestionHostInfoQueryHelper;
import com.vmware.loginsight.analytics.IngestionHostInfoRequest;
import com.vmware.loginsight.analytics.IngestionHostInfoResponse;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterAutoCompleteFieldRequest;
import com.vmware.loginsight.analytics.MasterGetIndexedFieldsRequest;
import com.vmware.loginsight.analytics.MasterGetTimeRangeRequest;
import com.vmware.loginsight.analytics.MasterListQueriesRequest;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.MasterRetrieveLogSegmentRequest;
import com.vmware.loginsight.analytics.MasterRetrieveMessagesRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MoreResultsRequest;
import com.vmware.loginsight.analytics.QueryRequest;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.RetrieveLogSegmentRequest;
import com.vmware.loginsight.analytics.RetrieveLogSegmentResponse;
import com.vmware.loginsight.analytics.RetrieveMessagesRequest;
import com.vmware.loginsight.analytics.RetrieveMessagesResponse;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.ILicenseCapabilities;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.commons.logging.IUsageLogger;
import com.vmware.loginsight.commons.logging.Log4JUsageLogger;
import com.vmware.loginsight.commons.rpc.cancellation.CancellableMethodName;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterCancellationManager;
import com.vmware.loginsight.indexing.Fields;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;
import com.vmware.loginsight.ingestion.misc.HostCassandraDatabase;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.parser.PIQLParser;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class LogSearchMasterThriftHandler extends AbstractLogSearchService implements LogSearchMaster.Iface {
    private static final Logger logger = CustomLogger.getLogger(LogSearchMasterThriftHandler.class);
    private static final String SEARCH_EXCEPTION_LICENSE_MESSAGE = "Log Insight is not properly licensed";
    /**
     * Throttle window for logInvalidLicense, so a license warning is logged at most once per hour.
     */
    private static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    /**
     * Default end of the host window when the query has no limit clause; with the default start of
     * 1 this asks for up to 10,000 hosts.
     */
    private static final int DEFAULT_HOST_LIMIT = 10 * 1000;
    /**
     * Identifies this node inside routing tokens; getMoreResults compares it case-insensitively
     * with the decoded node token to choose between local handling and relaying.
     */
    private final String localNodeToken;
    /**
     * The searcher also passed to the superclass, kept here under its distributed interface for
     * relaying continuations, listing local queries and local cancellation.
     */
    private final IDistributedLogSearcher distributedSearcher;
    private final IUsageLogger usageLogger;
    private final ISearchResultsMutator resultsMutator;
    private final ILicenseCapabilities licenseReader;
    /**
     * Name handle registered with the cancellation manager on every search call; it is built once,
     * for the "search" method.
     */
    private final CancellableMethodName searchMethodNameProvider;
    /**
     * Wall-clock time of the last license warning; starting at 0 means the first license failure
     * is always logged.
     */
    private long lastLicenseErrorMessageTime;
    private HostCassandraDatabase database;

    LogSearchMasterThriftHandler(String localNodeToken, IDistributedLogSearcher searcher, ISearchResultsMutator resultsMutator, ILicenseCapabilities licenseReader) {
        super(searcher);
        this.usageLogger = new Log4JUsageLogger();
        this.lastLicenseErrorMessageTime = 0L;
        this.database = HostCassandraDatabase.getInstance();
        this.localNodeToken = localNodeToken;
        this.distributedSearcher = searcher;
        this.resultsMutator = resultsMutator;
        this.licenseReader = licenseReader;
        this.searchMethodNameProvider = new CancellableMethodName(this, "search");
    }

    /**
     * Registers the token before the search starts so a cancel can find the running RPC; finishRpc
     * sits in finally so the registration is released even when doSearch throws.
     */
    public SearchResults search(MasterSearchRequest request, long waitMillis) {
        String requestToken = request.getRequestToken();
        LogSearchMasterCancellationManager.getInstance().add(requestToken, this.searchMethodNameProvider);

        SearchResults result;
        try {
            result = this.doSearch(request, waitMillis);
        } finally {
            LogSearchMasterCancellationManager.getInstance().finishRpc(requestToken);
        }

        return result;
    }

    /**
     * The checks run in a fixed order (license, empty token, earlier cancellation), so an
     * unlicensed request with an empty token reports INVALID_LICENSE. Each rejection returns an
     * errored SearchResults instead of throwing.
     */
    public SearchResults doSearch(MasterSearchRequest request, long waitMillis) {
        String requestToken = request.getRequestToken();
        if (!this.licenseReader.isLicensedFor(SystemLicenseState.LicenseCapability.QUERY)) {
            this.logInvalidLicense();
            return ErrorUtils.newErroredResult(requestToken, ErrorCode.INVALID_LICENSE);
        } else if (StringUtils.empty(requestToken)) {
            return ErrorUtils.newErroredResult(requestToken, ErrorCode.REQUEST_TOKEN_UNKNOWN);
        } else if (this.logSearcher.isCancelled(requestToken)) {
            logger.info("The request has been cancelled, token=" + requestToken);
            return ErrorUtils.newErroredResult(requestToken, ErrorCode.ALREADY_CANCELLED);
        } else {
            int resultsFrom = request.getResultsFrom();
            int resultsTo = request.getResultsTo();
            String query = request.getQuery();
            QueryRequest queryRequest = new QueryRequest(request);
            try {
                // Applying the RBAC constraints can fail on a bad query; any exception is reported
                // as QUERY_SYNTAX_ERROR with the query text, and this happens before the result
                // window is checked.
                queryRequest = queryRequest.withRbacConstraints(request.getConstraints());
            } catch (Exception e) {
                return ErrorUtils.newErroredResult(requestToken, ErrorCode.QUERY_SYNTAX_ERROR, "Invalid query '" + query + "': " + e);
            }

            // The window must start at 1 or later and must not be reversed: from 1 to 50 is
            // accepted, while from 0 to 50 or from 60 to 50 is rejected as a syntax error.
            if (resultsFrom <= resultsTo && resultsFrom > 0) {
                logger.info(String.format("Incoming query: %s [f=%d t=%d, token=%s] [%s]", query, resultsFrom, resultsTo, requestToken, request.getClientInfo()));
                SearchResults results = null;
                // The worker-form request is built before the search runs so the usage log in
                // finally has it even when runSearch throws.
                SearchRequest sr = this.createWorkerSearchRequest(request);

                SearchResults mutatedResults;
                try {
                    results = this.runSearch(queryRequest, waitMillis);
                    results.setRequestToken(request.getRequestToken());
                    // The routing token combines this node's token with the request token, so
                    // later getMoreResults calls can be routed back to this node.
                    String routingToken = RoutingTokenUtil.generateRoutingToken(this.localNodeToken, request.getRequestToken());
                    results.setRoutingToken(routingToken);
                    this.finalize(sr, results);
                    logger.debug("Master finished search (waitMillis=" + waitMillis + ", token=" + requestToken + ") in " + results.getTimeTakenMillis() + " ms.");
                    results.setPiql(query);
                    if (!results.isMoreToFollow()) {
                        logger.info("Master fully completed query " + requestToken + " in one shot");
                    }

                    // The mutator runs last, on results that already carry their tokens and PIQL,
                    // and its return value replaces them.
                    results = this.resultsMutator.mutate(results);
                    mutatedResults = results;
                } finally {
                    // Logged on success and on failure; the time is 0 only when runSearch threw
                    // before any results were assigned.
                    this.usageLogger.logQuery(sr, request.getClientInfo(), null, results == null ? 0L : results.getTimeTakenMillis());
                }

                return mutatedResults;
            } else {
                return ErrorUtils.newErroredResult(requestToken, ErrorCode.QUERY_SYNTAX_ERROR, String.format("Invalid results from %d to %d.", resultsFrom, resultsTo));
            }
        }
    }

    /**
     * A continuation is identified only by its routing token; a missing or undecodable token
     * returns REQUEST_TOKEN_UNKNOWN.
     */
    public SearchResults getMoreResults(MasterMoreResultsRequest request, long waitMillis) {
        if (!request.isSetRoutingToken()) {
            return ErrorUtils.newErroredResult(request.getRoutingToken(), ErrorCode.REQUEST_TOKEN_UNKNOWN);
        } else {
            Optional<Pair<String, String>> optionalNodeAndRequestToken = RoutingTokenUtil.extractNodeAndRequestTokens(request.getRoutingToken());
            if (!optionalNodeAndRequestToken.isPresent()) {
                return ErrorUtils.newErroredResult(request.getRoutingToken(), ErrorCode.REQUEST_TOKEN_UNKNOWN);
            } else {
                String nodeToken = (String)((Pair)optionalNodeAndRequestToken.get()).getFirst();
                // Token minted by another node: the whole request is forwarded, and the relayed
                // results are returned without finalizing or mutating them here.
                if (!this.localNodeToken.equalsIgnoreCase(nodeToken)) {
                    return this.distributedSearcher.relayMoreResults(request, waitMillis);
                } else {
                    String requestToken = (String)((Pair)optionalNodeAndRequestToken.get()).getSecond();
                    MoreResultsRequest req = new MoreResultsRequest(requestToken, request.isTerminate());
                    Pair<SearchResults, SearchRequest> results = this.retrieveMoreResults(req, waitMillis);
                    SearchResults searchResults = results.getFirst();
                    // Results carry the bare request token but the caller's own routing token, so
                    // the next continuation call routes the same way.
                    searchResults.setRequestToken(requestToken);
                    searchResults.setRoutingToken(request.getRoutingToken());
                    SearchRequest sourceRequest = results.getSecond();
                    // A null source request is treated as an invalid continuation: it is logged,
                    // finalize and PIQL are skipped, and the results are still mutated and
                    // returned.
                    if (sourceRequest != null) {
                        this.finalize(sourceRequest, searchResults);
                        searchResults.setPiql(sourceRequest.getSourceQuery());
                        logger.debug("Master finished getMoreResults (wait=" + waitMillis + ", token=" + requestToken + ") in " + results.getFirst().getTimeTakenMillis() + " ms.");
                        if (!searchResults.isMoreToFollow()) {
                            logger.info("Master fully completed query " + requestToken + " with streaming");
                        }
                    } else {
                        logger.warn("Received an invalid getMoreResults request, token=" + requestToken);
                    }

                    searchResults = this.resultsMutator.mutate(searchResults);
                    return searchResults;
                }
            }
        }
    }

    /**
     * The substring is lowercased and the field name converted with Fields; unset values stay
     * unset. An IOException returns an empty result flagged incomplete instead of an error.
     */
    public AutoCompleteFieldResults autoCompleteField(MasterAutoCompleteFieldRequest request) {
        AutoCompleteFieldRequest req = new AutoCompleteFieldRequest();
        if (request.isSetSubstr()) {
            req.setSubstr(request.getSubstr().toLowerCase());
        }

        if (request.isSetFieldName()) {
            req.setFieldName(Fields.fieldNameFromMessageField(request.getFieldName()));
        }

        req.setPrefix(request.isPrefix());
        req.setLimit(request.getLimit());
        req.setTimeOut(request.getTimeOut());

        try {
            return this.logSearcher.autoCompleteField(req);
        } catch (IOException e) {
            return (new AutoCompleteFieldResults()).setResults(Collections.emptyList()).setIncompleteResults(true);
        }
    }

    public TimeRange getTimeRange(MasterGetTimeRangeRequest req) {
        return this.logSearcher.getTimeRange();
    }

    /**
     * Only the message ids are carried into the worker-form request.
     */
    public RetrieveMessagesResponse retrieveMessages(MasterRetrieveMessagesRequest req) {
        return this.logSearcher.retrieveMessages(new RetrieveMessagesRequest(req.getMessageIds()));
    }

    public RetrieveLogSegmentResponse retrieveLogSegment(MasterRetrieveLogSegmentRequest req) {
        return this.logSearcher.retrieveLogSegment(new RetrieveLogSegmentRequest(req.getBucketId(), req.getSegmentOffset()));
    }

    /**
     * localOnly asks the distributed searcher for this node's queries; otherwise the global list
     * comes from logSearcher.
     */
    public List<QueryStatus> listQueries(MasterListQueriesRequest request) {
        if (request.isLocalOnly()) {
            logger.debug("Handling request for local list of queries");
            return this.distributedSearcher.listQueriesLocal();
        } else {
            logger.debug("Handling request for global list of queries");
            return this.logSearcher.listQueries();
        }
    }

    /**
     * An IOException is logged and returned as an empty field list carrying the exception message,
     * not thrown across Thrift.
     */
    public GetIndexedFieldsResponse getIndexedFields(MasterGetIndexedFieldsRequest req) {
        try {
            GetIndexedFieldsRequest request = (new GetIndexedFieldsRequest()).setLimit(req.getLimit()).setTimeoutMillis(req.getTimeoutMillis());
            if (req.isSetPrefix()) {
                request.setPrefix(req.getPrefix());
            }

            return this.logSearcher.getIndexedFields(request);
        } catch (IOException e) {
            logger.error("Failed to retrieve indexed fields", e);
            return (new GetIndexedFieldsResponse()).setFields(Collections.emptyList()).setError(e.getMessage());
        }
    }

    /**
     * The two cancel paths differ: cancel goes through logSearcher, while cancelLocal goes
     * straight to the distributed searcher's local cancellation.
     */
    public void cancel(String requestOrRoutingToken) {
        this.logSearcher.cancel(requestOrRoutingToken);
    }

    public void cancelLocal(String requestToken) {
        this.distributedSearcher.cancelLocal(requestToken);
    }

    /**
     * Failures are reported in the response's error field, at two levels: a parse or build failure
     * returns "Invalid query" before the database is touched, and any later failure sets "Failed
     * to retrieve host information", keeping hosts added before it.
     */
    public IngestionHostInfoResponse getIngestionHostInfo(IngestionHostInfoRequest request) throws TException {
        logger.info("Request for ingestion host info: " + request.getQuery());
        IngestionHostInfoResponse resp = new IngestionHostInfoResponse();

        try {
            PIQLQuery query;
            HostCassandraDatabase.Filter filter;
            Comparator<IngestionHostInfo> comparator;
            HostCassandraDatabase.Grouper grouper;
            try {
                query = PIQLParser.parse(request.getQuery());
                filter = IngestionHostInfoQueryHelper.constructFilter(query);
                comparator = IngestionHostInfoQueryHelper.constructComparator(query);
                grouper = IngestionHostInfoQueryHelper.constructGrouper(query);
            } catch (Exception e) {
                resp.setError("Invalid query: " + e.getMessage());
                return resp;
            }

            // A limit clause replaces both bounds; without one the window is 1 to
            // DEFAULT_HOST_LIMIT.
            int start = 1;
            int end = DEFAULT_HOST_LIMIT;
            if (query.limitClause != null) {
                start = query.limitClause.range.getStart();
                end = query.limitClause.range.getEnd();
            }

            Pair<Integer, List<IngestionHostInfo>> results = this.database.retrieve(filter, comparator, grouper, start, end);
            // The total comes from the first element of the database's pair, separately from the
            // page of hosts in the second.
            resp.setTotal(results.getFirst());

            for (IngestionHostInfo h : results.getSecond()) {
                // Each host is copied with only its name, source and last-received time, and the
                // fourth constructor argument is always false.
                resp.addToHosts(new IngestionHostInfo(h.getHostName(), h.getSource(), h.getLastReceived(), false));
            }
        } catch (Exception e) {
            resp.setError("Failed to retrieve host information: " + e.getMessage());
        }

        return resp;
    }

    /**
     * For example, the first failure logs because the elapsed time since 0 exceeds an hour; a
     * failure 30 minutes later is silent; one 61 minutes after the logged one logs again.
     */
    private void logInvalidLicense() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastLicenseErrorMessageTime > ONE_HOUR_MILLIS) {
            this.lastLicenseErrorMessageTime = currentTime;
            logger.warn("Log Insight is not properly licensed");
        }

    }

    /**
     * The query is copied both as query and as sourceQuery; getMoreResults later reads sourceQuery
     * to restore the PIQL. Fields to extract are copied only when set.
     */
    private SearchRequest createWorkerSearchRequest(MasterSearchRequest request) {
        SearchRequest sr = new SearchRequest();
        sr.setRequestToken(request.getRequestToken());
        sr.setVersion(request.getVersion());
        sr.setQuery(request.getQuery());
        sr.setResultsFrom(request.getResultsFrom());
        sr.setResultsTo(request.getResultsTo());
        if (request.isSetFieldsToExtract()) {
            sr.setFieldsToExtract(request.getFieldsToExtract());
        }

        sr.setPriority(request.getPriority());
        sr.setClientInfo(request.getClientInfo());
        sr.setSourceQuery(request.getQuery());
        return sr;
    }
}
