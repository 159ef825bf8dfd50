/*
 * Turns API query calls into search requests for the log search master, sends them over Thrift,
 * and converts the replies into Strata result objects. Each query method validates its arguments
 * and builds a MasterSearchRequest, either from raw PIQL or through PiqlQueryBuilder in
 * createSearchRequest and createGroupByRequest. It then stamps the request with a token taken from
 * the caller's query id, or a freshly generated one, so that cancelQuery can target the running
 * query. Replies go through strataQueryResultFromSearchResults, which branches on whether group
 * results are present: they become a header-and-row table, and otherwise the reply becomes
 * messages with fields, matching terms and a name-sorted faceting field list. Incremental methods
 * reuse the routing token from an earlier result to fetch more rows, every call bumps a success or
 * failure counter on the shared singleton, and RPC failures surface as InternalServerError.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterGetTimeRangeRequest;
import com.vmware.loginsight.analytics.MasterListQueriesRequest;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.MasterRetrieveMessagesRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.QueryStatusCode;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ConstraintToggleType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.highlighting.LogMessageHighlighter;
import com.vmware.loginsight.highlighting.MessageToken;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.web.display.MessagePreview;
import com.vmware.loginsight.web.display.MessagePreviewGenerator;
import com.vmware.loginsight.web.piql.PiqlFunction;
import com.vmware.loginsight.web.piql.PiqlFunctionGroupList;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;
import com.vmware.loginsight.web.piql.TimeWindowGrouping;
import com.vmware.loginsight.web.search.GroupByField;
import com.vmware.loginsight.web.search.LogSearchParamsBuilderDeprecatedNewPiql;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.search.LogSearchResultsFormatter;
import com.vmware.loginsight.web.search.NumericGroupByType;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;
import com.yammer.metrics.core.Counter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Provides methods for querying with PIQL.
 */
public class StrataQueryService {

    /**
     * Version string stamped on every MasterSearchRequest built in this class, whether it comes
     * from raw PIQL or from the builder-based paths.
     */
    private static final String STRATA_VERSION = Version.getDefaultInstance().version();

    protected static final Logger logger = CustomLogger.getLogger(StrataQueryService.class);

    /**
     * Two minutes, i.e. 120000 ms. It is used directly as the stub timeout for listQueries,
     * getMessage and the time-range lookup, and through RPC_TIMEOUT_FALLBACK as the fallback
     * passed to deriveClientTimeoutMillis.
     */
    private static final int RPC_TIMEOUT_MILLIS = (int)TimeUnit.MINUTES.toMillis(2);
    /**
     * Floor applied with Math.max to every derived client timeout, so a stub is never created with
     * less than 500 ms. For example, if the derived value were 120, the stub would still get 500.
     */
    private static final int MIN_RPC_TIMEOUT_MILLIS = (int)TimeUnit.MILLISECONDS.toMillis(500);
    private static final int RPC_TIMEOUT_FALLBACK = RPC_TIMEOUT_MILLIS;
    /**
     * A single request instance shared by every listQueries call. Nothing in this class modifies
     * it after construction, so reusing it carries no per-call state.
     */
    private static final MasterListQueriesRequest GLOBAL_LIST_QUERY_REQ = new MasterListQueriesRequest();

    public final LogInsightMetrics metrics = LogInsightMetrics.getInstance();
    /**
     * Each operation has a success/failure counter pair. Because the class is a singleton, each
     * counter is created once, and every call through getInstance increments the same counter.
     */
    public final Counter failedPiqlQueries = metrics.createCounter(getClass(), "failed-piql-queries");
    public final Counter successfulPiqlQueries = metrics.createCounter(getClass(), "successful-piql-queries");
    public final Counter failedMessageQueries = metrics.createCounter(getClass(), "failed-event-queries");
    public final Counter successfulMessageQueries = metrics.createCounter(getClass(), "successful-event-queries");
    public final Counter failedGroupByQueries = metrics.createCounter(getClass(), "failed-groupby-queries");
    public final Counter successfulGroupByQueries = metrics.createCounter(getClass(), "successful-groupby-queries");
    public final Counter failedIncrementalQueries = metrics.createCounter(getClass(), "failed-incremental-queries");
    public final Counter successfulIncrementalQueries = metrics.createCounter(getClass(), "successful-incremental-queries");
    public final Counter failedIncrementalGroupByQueries = metrics.createCounter(getClass(), "failed-incremental-groupby-queries");
    public final Counter successfulIncrementalGroupByQueries = metrics.createCounter(getClass(), "successful-incremental-groupby-queries");
    public final Counter failedCancellations = metrics.createCounter(getClass(), "failed-cancellations");
    public final Counter successfulCancellations = metrics.createCounter(getClass(), "successful-cancellations");

    /**
     * Eagerly created singleton. The private constructor below makes getInstance the only way to
     * reach it, which also keeps the metric counters from being registered twice.
     */
    private static final StrataQueryService instance = new StrataQueryService();

    private StrataQueryService() {}

    public static StrataQueryService getInstance() {
        return instance;
    }

    /**
     * Queries with PIQL, using optional timeout (0 = no timeout), offset (default=1) and count (default=10).
     * The query is passed to the search master as is.
     */
    public StrataQueryResult piqlQuery(String query, Long waitMillis, Long from, Long count, StrataQueryId queryId)
            throws InternalServerError, TimedOut, InvalidRequest {

        // Start and end times are passed as null because raw PIQL carries its own time range, so
        // only the timeout, paging and query id are validated here.
        StrataServiceValidator.validateMessageQueryArguments(waitMillis, from, count, null /* startTimeMillis */,
                null /* endTimeMillis */, queryId);

        // An empty query is rejected before any RPC is made, and the failure counter is not
        // touched.
        if (StringUtils.empty(query)) {
            throw new InvalidRequest("query cannot be empty");
        }

        MasterSearchRequest request = new MasterSearchRequest().setVersion(STRATA_VERSION).setQuery(query);

        // Result positions are 1-based, so an absent offset means starting from the first hit.
        int resultsFrom = (from != null) ? from.intValue() : 1;
        request.setResultsFrom(resultsFrom);

        int resultsCount = (count != null) ? count.intValue() : 10;
        // resultsTo is an inclusive end index. For example, from=1 with count=10 gives 1..10, and
        // from=21 with count=5 gives 21..25.
        request.setResultsTo(resultsFrom + resultsCount - 1);

        try {
            // A generated id becomes the request token. A caller who did not supply one can still
            // cancel the query by reading the query id from the returned result.
            if (queryId == null) { queryId = this.generateQueryId(); }
            ClientInfo clientInfo = new ClientInfo().setOrigin(ClientOrigin.VAPI_PIQL_QUERY);
            // A null or zero wait means no limit, and Long.MAX_VALUE is sent to the master. The
            // stub's own timeout is derived from this value, with the two-minute fallback, and is
            // never lower than 500 ms.
            final long timeout = (waitMillis == null || waitMillis == 0) ? Long.MAX_VALUE : waitMillis;

            SearchResults results = ((LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
                    Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK))))
                    .search(request.setRequestToken(queryId.getId()).setClientInfo(clientInfo), timeout);
            // The submitted PIQL is stored on the results because toStrataQueryResult reads it
            // back for previews, highlighting and faceting fields.
            results.piql = query;

            StrataQueryResult result = this.strataQueryResultFromSearchResults(results);
            successfulPiqlQueries.inc();

            return result;
        } catch (Exception e) {
            logger.error("Query failed", e);
            failedPiqlQueries.inc();
            throw new InternalServerError("Query failed: " + e.getMessage());
        }
    }

    /**
     * Queries with query text, using optional timeout (0 = no timeout), beginning epoch time in milliseconds,
     * end epoch time in milliseconds (both 0 means not set) and a list of constraints (for each constraint,
     * field name, operator and field value must be supplied).
     *
     * offset (default=1) and count (default=10).
     *
     * This method builds the PIQL query from the query text and constraints, so it's a convenience method vs. piqlQuery.
     */
    public StrataQueryResult messageQuery(String query,
                                          Long waitMillis, Long from, Long count,
                                          Long startTimeMillis, Long endTimeMillis,
                                          StrataQueryConstraints constraints,
                                          StrataQueryId queryId)
            throws InternalServerError, TimedOut, InvalidRequest {

        // Validation happens before the zero check below, so the range rules apply to the raw
        // values.
        StrataServiceValidator.validateMessageQueryArguments(waitMillis, from, count, startTimeMillis, endTimeMillis, queryId);

        // Only the pair 0/0 is treated as unset and turned into nulls, so the builder applies no
        // time bound. A single zero is passed on unchanged as a real epoch time.
        if (startTimeMillis != null && endTimeMillis != null && startTimeMillis == 0 && endTimeMillis == 0) {  // both unset
            startTimeMillis = null;
            endTimeMillis = null;
        }

        // The PIQL is built outside the try block. An InvalidRequest caused by a bad constraint
        // operator therefore reaches the caller as InvalidRequest instead of being wrapped as a
        // server error.
        MasterSearchRequest request = this.createSearchRequest(query, from, count, startTimeMillis, endTimeMillis, constraints);

        try {
            if (queryId == null) { queryId = this.generateQueryId(); }
            ClientInfo clientInfo = new ClientInfo().setOrigin(ClientOrigin.VAPI_MESSAGE_QUERY);
            final long timeout = (waitMillis == null || waitMillis == 0) ? Long.MAX_VALUE : waitMillis;

            //
            // We set the request token so that it can be cancelled later if needed.
            //
            SearchResults results = LogSearchMasterClientPools.getInstance()
                    .getLocalClientStub(Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK)))
                    .search(request.setRequestToken(queryId.getId()).setClientInfo(clientInfo), timeout);

            StrataQueryResult result = this.strataQueryResultFromSearchResults(results);
            successfulMessageQueries.inc();

            return result;
        } catch (Exception e) {
            // Only the exception message is logged here, not the stack trace, unlike the PIQL and
            // incremental paths.
            logger.error("Query failed: " + e.getMessage());
            failedMessageQueries.inc();
            throw new InternalServerError("Query failed: " + e.getMessage());
        }
    }

    /**
     * Queries for more results given routing ID, with optional timeout (0 = no timeout).
     *
     * This method functions for both event queries and group by queries.
     *
     * @return Messages/table as specified by original query.
     */
    public StrataQueryResult incrementalMessageQuery(StrataQueryRoutingId routingId, Long waitMillis)
            throws InternalServerError, TimedOut, InvalidRequest {

        // The routing id must be present. Its token, copied from an earlier result's routing id,
        // identifies the query state kept on the master.
        StrataServiceValidator.validateIncrementalQuery(routingId, waitMillis);
        final String routingToken = routingId.getId();

        try {
            long timeout = (waitMillis == null || waitMillis == 0) ? Long.MAX_VALUE : waitMillis;
            // Terminate is false, so the master keeps the query open and a later call with the
            // same routing token can fetch the next batch.
            SearchResults results = ((LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "getMoreResults",
                    Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK))))
                .getMoreResults(new MasterMoreResultsRequest().setRoutingToken(routingToken).setTerminate(false), timeout);

            // The reply may hold either messages or group results, and the shared converter
            // handles both. Only the counter choice distinguishes this method from
            // incrementalAggregationQuery.
            StrataQueryResult result = this.strataQueryResultFromSearchResults(results);
            successfulIncrementalQueries.inc();

            return result;
        } catch (Exception e) {
            logger.error("Incremental query failed", e);
            failedIncrementalQueries.inc();
            throw new InternalServerError("Incremental query failed: " + e.getMessage());
        }
    }

    /**
     * Queries with query text, using optional timeout (0 = no timeout), beginning epoch time in milliseconds,
     * end epoch time in milliseconds, a list of constraints (for each constraint, field name, operator and field
     * value must be supplied), grouped by fields, optional time grouping window, and aggregation function.
     *
     * Query is the actual text of the query; it is encapsulated as a PIQL query together with the other arguments.
     * If either time is not set, the time range defaults to the most recent 5 minutes.
     */
    public StrataQueryResult aggregationQuery(String query,
                                              Long waitMillis,
                                              Long startTimeMillis, Long endTimeMillis,
                                              StrataQueryConstraints constraints,
                                              List<StrataGroupByField> groupByFields,
                                              Boolean timeSeries, Long timeWindowGrouping,
                                              StrataAggregationFunction aggregationFunction,
                                              String aggregationField,
                                              Long limit,
                                              StrataQueryId queryId)
            throws InternalServerError, TimedOut, InvalidRequest {
        // Group-by validation covers the limit and time-series flag instead of paging, because
        // group-by requests always ask for positions 1..1.
        StrataServiceValidator.validateGroupByQueryArguments(waitMillis, startTimeMillis, endTimeMillis,
                timeSeries, groupByFields, queryId, limit);

        // Building the request may itself call the master to look up the current time range. A
        // failure there throws InternalServerError from outside the try block below, after
        // createGroupByRequest has incremented failedGroupByQueries for it.
        MasterSearchRequest request = this.createGroupByRequest(query, startTimeMillis, endTimeMillis, constraints,
                                                                groupByFields, timeSeries, timeWindowGrouping,
                                                                aggregationFunction, aggregationField, limit);

        try {
            if (queryId == null) { queryId = this.generateQueryId(); }
            final long timeout = (waitMillis == null || waitMillis == 0) ? Long.MAX_VALUE : waitMillis;

            //
            // We set the request token so that it can be cancelled later if needed.
            //
            SearchResults results = ((LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
                    Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK))))
                    .search(request.setRequestToken(queryId.getId()), timeout);

            // Group results are expected here, so the converter returns a table rather than
            // messages.
            StrataQueryResult result = this.strataQueryResultFromSearchResults(results);
            successfulGroupByQueries.inc();

            return result;
        } catch (Exception e) {
            logger.error("Query failed: " + e.getMessage());
            failedGroupByQueries.inc();
            throw new InternalServerError("Query failed: " + e.getMessage());
        }
    }

    /**
     * Queries for more results given routing ID, with optional timeout (0 = no timeout).
     *
     * This method functions for both event queries and group by queries.
     *
     * @return Messages/table as specified by original query.
     */
    public StrataQueryResult incrementalAggregationQuery(StrataQueryRoutingId routingId, Long waitMillis)
            throws InternalServerError, TimedOut, InvalidRequest {
        // Same routing-token flow as incrementalMessageQuery, but successes and failures are
        // counted under the incremental group-by counters.
        StrataServiceValidator.validateIncrementalQuery(routingId, waitMillis);
        final String routingToken = routingId.getId();

        try {
            long timeout = (waitMillis == null || waitMillis == 0) ? Long.MAX_VALUE : waitMillis;
            SearchResults results = ((LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "getMoreResults",
                    Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK))))
                    .getMoreResults(new MasterMoreResultsRequest().setRoutingToken(routingToken).setTerminate(false), timeout);

            StrataQueryResult result = this.strataQueryResultFromSearchResults(results);
            successfulIncrementalGroupByQueries.inc();

            return result;
        } catch (Exception e) {
            logger.error("Incremental query failed", e);
            failedIncrementalGroupByQueries.inc();
            throw new InternalServerError("Incremental query failed: " + e.getMessage());
        }
    }

    /**
     * Generates a new query ID, for actual queries this method is optional, since all query methods
     * allow a query ID to be specified, and if it's not set, the method will generate one.
     * This is a convenience method in case the caller wants to provide a query ID before invoking the
     * query, in order to be able to cancel it using the ID later on (cancel uses the query ID).
     */
    public StrataQueryId generateQueryId() throws InternalServerError {
        // The token comes from the same generator used for cancellation tokens. Reusing it as the
        // request token lets cancelQuery find the query by this id.
        String token = LogSearchMasterTokenGenerator.next();
        StrataQueryId id = new StrataQueryId();
        id.setId(token);
        return id;
    }

    /**
     * Lists the currently active queries.
     */
    public List<StrataQueryStatus> listQueries() throws InternalServerError {
        try {
            // Uses the registry stub with the fixed two-minute timeout, because this call has no
            // caller-supplied wait.
            LogSearchMaster.Iface stub = (LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "listQueries", RPC_TIMEOUT_MILLIS);
            List<QueryStatus> queries = stub.listQueries(GLOBAL_LIST_QUERY_REQ);
            List<StrataQueryStatus> results = new ArrayList<>(queries.size());
            // Each master status becomes a Strata status carrying the token as its id and the
            // elapsed time. Pending is true only for PENDING, and every other status code maps to
            // false.
            for (QueryStatus q : queries) {
                StrataQueryStatus sqs = new StrataQueryStatus();
                StrataQueryId id = new StrataQueryId();
                id.setId(q.getToken());
                sqs.setId(id);
                sqs.setElapse(q.getElapse());
                sqs.setPending(q.getStatus() == QueryStatusCode.PENDING);
                results.add(sqs);
            }
            return results;
        } catch (Exception e) {
            logger.error("Failed to list queries", e);
            throw new InternalServerError("Failed to list queries: " + e.getMessage());
        }
    }

    /**
     * Requests the cancellation of an identified query.
     */
    public void cancelQuery(StrataQueryId queryId) throws InternalServerError, TimedOut, InvalidRequest {
        // A missing query id is rejected as InvalidRequest before any RPC is attempted.
        StrataServiceValidator.validateRequiredQueryId(queryId);
        try {
            LogSearchMasterClientPools.getInstance().getLocalClientStub().cancel(queryId.getId());
            // Success only means the cancel RPC returned without an exception; the query's final
            // state is not checked here.
            successfulCancellations.inc();
        } catch (Exception e) {
            logger.error("Cancellation failed", e);
            failedCancellations.inc();
            throw new InternalServerError("Cancellation failed: " + e.getMessage());
        }
    }

    /**
     * Gets the message given the ID that was returned in a previous query.
     */
    public StrataMessage getMessage(StrataMessageId messageId) throws InvalidRequest, InternalServerError {
        MessageIdTimestamp msgIdTs = new MessageIdTimestamp();
        // Rebuilds the bucket UUID from the two longs that toStrataQueryResult split it into, so a
        // message id returned by a query round-trips to the same bucket.
        String uuid = new UUID(messageId.getBucketHigh(), messageId.getBucketLow()).toString();
        msgIdTs.setBucketId(new BucketId().setUuid(uuid))
                .setSegOffset(messageId.getSegmentOffset())
                .setMsgId(messageId.getMessageIndex());
        MasterRetrieveMessagesRequest req = new MasterRetrieveMessagesRequest();
        // Exactly one id is requested, so the first entry of the reply is the message being looked
        // up.
        req.addToMessageIds(msgIdTs);

        LogMessage msg = null;
        try {
            // Any failure, including an empty message list where get(0) throws, is wrapped as
            // InternalServerError.
            msg = LogSearchMasterClientPools.getInstance().getLocalClientStub(RPC_TIMEOUT_MILLIS).retrieveMessages(req).getMessages().get(0);
        } catch (Exception e) {
            logger.error("Retrieving log message failed", e);
            throw new InternalServerError("Retrieving log message failed: " + e.getMessage());
        }

        // A reply counts as "not found" when it is null, has null text, or has empty text and no
        // fields set. An empty text that does have fields is still returned.
        if (msg == null || msg.getOriginalText() == null || (msg.getOriginalText().isEmpty() && !msg.isSetFields())) {
            throw new InvalidRequest("Message ID cannot be found");
        }

        StrataMessage result = new StrataMessage();
        result.setMessageId(messageId);
        result.setMessageText(msg.getOriginalText());
        result.setMessageTimestamp(msg.getTimestamp());
        // Arrival time is filled from the message timestamp, matching what toStrataQueryResult
        // does for query results.
        result.setArrivalTimestamp(msg.getTimestamp());
        // Internal log-struct fields are filtered out, except the log source, which is renamed to
        // its display name.
        result.setFields(this.strataFieldsFromLogMessageFields(msg.getFields()));

        return result;
    }

    /**
     * Builds a message-query request: the query text and constraints become PIQL, and paging
     * follows the same 1-based, inclusive-end rule as piqlQuery.
     */
    protected MasterSearchRequest createSearchRequest(String query, Long from, Long count,
                                                      Long startTimeMillis, Long endTimeMillis,
                                                      StrataQueryConstraints constraints) throws InvalidRequest {
        // The constraints are converted first. An unknown operator therefore throws InvalidRequest
        // before the builder runs.
        String piqlQuery = new PiqlQueryBuilder().constructMessageQuery(query,
                                                                           startTimeMillis, endTimeMillis,
                                                                           ConstraintToggleType.NONE,
                                                                           constraintInfoFromStrataConstraints(constraints),
                                                                           null,
                                                                           null,
                                                                           null);
        MasterSearchRequest request = new MasterSearchRequest().setVersion(STRATA_VERSION);
        request.setQuery(piqlQuery);

        // Same defaults as piqlQuery: from=1 and count=10, so the default window is 1..10.
        int resultsFrom = (from != null) ? from.intValue() : 1;
        request.setResultsFrom(resultsFrom);

        int resultsCount = (count != null) ? count.intValue() : 10;
        request.setResultsTo(resultsFrom + resultsCount - 1);

        return request;
    }

    /**
     * Builds a group-by request. It fills in a missing time range from the master, picks a
     * time-series window if needed, and produces PIQL with the aggregation function, group-by
     * fields and limit.
     */
    protected MasterSearchRequest createGroupByRequest(String query,
                                                       Long startTimeMillis,
                                                       Long endTimeMillis,
                                                       StrataQueryConstraints constraints,
                                                       List<StrataGroupByField> groupByFields,
                                                       Boolean timeSeries,
                                                       Long timeWindowGrouping,
                                                       StrataAggregationFunction aggregationFunction,
                                                       String aggregationField,
                                                       Long limit)
            throws InvalidRequest, InternalServerError {
        // The master is only called when at least one end of the range is missing; a fully
        // specified range needs no RPC.
        if (startTimeMillis == null || endTimeMillis == null) {
            try {
                LogSearchMaster.Iface client = LogSearchMasterClientPools.getInstance().getLocalClientStub(RPC_TIMEOUT_MILLIS);
                TimeRange range = client.getTimeRange(new MasterGetTimeRangeRequest());
                if (startTimeMillis == null) {
                    // The default window is the last five minutes, inclusive of both ends. For
                    // example, if range.getTo() is 1,000,000, start becomes 1,000,000 - 300,000 +
                    // 1 = 700,001.
                    startTimeMillis = range.getTo() - (5 * 60 * 1000) + 1;  // default to the most recent 5 minutes
                }

                if (endTimeMillis == null) {
                    endTimeMillis = range.getTo();
                }
            } catch (TException e) {
                logger.error("Query failed: " + e.getMessage());
                failedGroupByQueries.inc();
                throw new InternalServerError("Query failed: " + e.getMessage());
            }
        }

        Long grouping = null;
        // A time-series window is used only when timeSeries is true. An explicit non-zero window
        // is taken as given, and otherwise one is computed from the final start and end times.
        if (timeSeries != null && timeSeries) {
            if (timeWindowGrouping != null && timeWindowGrouping != 0) {
                grouping = timeWindowGrouping;
            } else {
                grouping = TimeWindowGrouping.calculateGroupingWindow(startTimeMillis, endTimeMillis).getNumMillis();
            }
        }

        String piqlQuery = new PiqlQueryBuilder()
                .constructGroupByQuery(query,
                                       new PiqlFunctionGroupList(
                                               piqlFunctionFromStrataAggregationFunction(aggregationFunction),
                                               aggregationField),
                                       startTimeMillis, endTimeMillis,
                                       ConstraintToggleType.NONE,
                                       constraintInfoFromStrataConstraints(constraints),
                                       null,
                                       null,
                                       groupByFieldsFromStrataGroupByFields(groupByFields),
                                       grouping,
                                       null,
                                       limit == null || limit == 0 ? -1 : limit.intValue());

        MasterSearchRequest request = new MasterSearchRequest().setVersion(STRATA_VERSION);
        // Group-by results arrive as a table in the group results, so message paging is fixed at
        // the single position 1..1.
        request.setQuery(piqlQuery).setResultsFrom(1).setResultsTo(1);

        return request;
    }


    //
    // The following are for converting between our search types and the strata types.
    //

    protected StrataQueryResult strataQueryResultFromSearchResults(SearchResults searchResults) throws Exception {
        // The presence of group results decides the shape: a table for group-by replies, messages
        // for event replies.
        if (searchResults.getGroupResults() != null) {
            return strataQueryResultFromGroupResults(searchResults);
        }

        // A fresh preview generator is created for each conversion and passed in, so the message
        // path needs no shared generator state.
        return this.toStrataQueryResult(searchResults, new MessagePreviewGenerator());
    }
    /**
     * Converts a group-by reply into a table result. Messages and faceting fields are set to empty
     * lists rather than left null.
     */
    private StrataQueryResult strataQueryResultFromGroupResults(SearchResults searchResults) {
        StrataQueryResult strataResult = new StrataQueryResult();

        StrataQueryId queryId = new StrataQueryId();
        queryId.setId(searchResults.getRequestToken());
        strataResult.setQueryId(queryId);

        StrataQueryRoutingId routingId = new StrataQueryRoutingId();
        routingId.setId(searchResults.getRoutingToken());
        strataResult.setRoutingId(routingId);

        strataResult.setMessages(new ArrayList<StrataMessage>());

        strataResult.setFacetingFields(new ArrayList<StrataFacetingField>());

        GroupSearchResults groupResults = searchResults.getGroupResults();
        // With no group-by values there are no rows, so the table stays unset while the total is
        // still reported.
        boolean hasHits = groupResults.getGroupByValues() != null && !groupResults.getGroupByValues().isEmpty();

        strataResult.setMoreIncrementalResults(searchResults.isMoreToFollow());

        strataResult.setTotal(groupResults.getTotalGroups());
        if (hasHits) {
            // Populate table

            List<String> headers = new ArrayList<String>();
            // Headers are the group-by field names followed by the select field names, which
            // matches the value order of each row built below.
            headers.addAll(groupResults.getGroupByFields()); headers.addAll(groupResults.getSelectFields());

            List<List<StrataValue>> rows = new ArrayList<List<StrataValue>>();
            // Select results are read in step with the group-by values, so the n-th select list
            // belongs to the n-th group.
            Iterator<List<SelectResult>> resultsIter = groupResults.getGroupSelectResults().iterator();
            for (List<String> groupByVals : groupResults.getGroupByValues()) {
                List<StrataValue> row = new ArrayList<StrataValue>();
                for (String val : groupByVals) {
                    // Group-by values are plain strings, so each one is typed by parsing: numeric
                    // text becomes NUMERIC and anything else becomes STRING.
                    row.add(strataValueFromFieldValue(val));
                }
                for (SelectResult r : resultsIter.next()) {
                    row.add(strataValueFromSelectResult(r));
                }
                rows.add(row);
            }
            StrataTable table = new StrataTable();
            table.setHeaders(headers);
            table.setValues(rows);
            strataResult.setTable(table);
        }

        return strataResult;
    }

    /**
     * Converts an event reply into messages. Each message gets its id split from the bucket UUID,
     * fields, extracted fields and highlighted matching terms; the faceting fields are
     * deduplicated and sorted by name.
     */
    protected StrataQueryResult toStrataQueryResult(SearchResults searchResults, MessagePreviewGenerator displayGen) throws Exception {
        final String piqlQuery = searchResults.getPiql();
        StrataQueryResult strataResult = new StrataQueryResult();

        StrataQueryId queryId = new StrataQueryId();
        queryId.setId(searchResults.getRequestToken());
        strataResult.setQueryId(queryId);

        StrataQueryRoutingId routingId = new StrataQueryRoutingId();
        routingId.setId(searchResults.getRoutingToken());
        strataResult.setRoutingId(routingId);

        List<StrataMessage> messages = new ArrayList<StrataMessage>();
        MessageSearchResults messageResults = searchResults.getMessageResults();

        strataResult.setMoreIncrementalResults(searchResults.isMoreToFollow());

        // A set keeps each faceting field once, even when many messages carry the same field.
        Set<StrataFacetingField> facetingFields = new HashSet<StrataFacetingField>();
        if (messageResults != null) {
            List<MessageIdTimestamp> messageIds = messageResults.getMsgIds();
            // Previews are fetched for the returned message ids using the reply's PIQL, and one
            // highlighter built from that PIQL serves every message.
            List<MessagePreview> previews = displayGen.retrieveMessagePreviews(messageIds, piqlQuery, false);

            LogMessageHighlighter highlighter = new LogMessageHighlighter(piqlQuery);
            for (MessagePreview msgPreview : previews) {
                LogMessage highlightedMessage = msgPreview.message;

                StrataMessage strataMessage = new StrataMessage();
                // Null text is reported as an empty string, so message text is never null in the
                // result.
                strataMessage.setMessageText(highlightedMessage.getOriginalText() == null ? "" : highlightedMessage.getOriginalText());

                final MessageIdTimestamp msgIdTs = msgPreview.messageIdTimestamp;
                // The bucket UUID is split into its high and low 64 bits. getMessage rebuilds it
                // from these two values with new UUID(high, low).
                final UUID bucketUuid = UUID.fromString(msgIdTs.getBucketId().getUuid());
                StrataMessageId msgId = new StrataMessageId();
                msgId.setBucketHigh(bucketUuid.getMostSignificantBits());
                msgId.setBucketLow(bucketUuid.getLeastSignificantBits());
                msgId.setSegmentOffset(msgIdTs.getSegOffset());
                msgId.setMessageIndex(msgIdTs.getMsgId());
                strataMessage.setMessageId(msgId);

                strataMessage.setMessageTimestamp(msgIdTs.getTimestamp());
                // No separate arrival time is available here, so the message timestamp is reused.
                strataMessage.setArrivalTimestamp(strataMessage.getMessageTimestamp());  // use msg ts

                // Log-struct fields come first and regex-extracted fields are appended after them.
                // Both kinds feed the faceting set.
                List<StrataField> strataFields = this.strataFieldsFromLogMessageFields(highlightedMessage.getFields());
                if (highlightedMessage.getRegexFields() != null) {
                    for (MessageField field : highlightedMessage.getRegexFields()) {
                        strataFields.add(strataFieldFromRegexField(field));
                    }
                }
                strataMessage.setFields(strataFields);
                for (StrataField field : strataFields) {
                    facetingFields.add(strataFacetingFieldFromStrataField(field));
                }

                strataMessage.setMatchingTerms(strataMatchingTermsFromLogMessage(highlightedMessage, highlighter));
                messages.add(strataMessage);
            }

            // The total is set only when message results exist; otherwise it is left unset.
            strataResult.setTotal(messageResults.getTotalHits());
        }
        strataResult.setMessages(messages);

        // Fields named in the query itself are added even if no returned message carried them. The
        // merged set is then sorted by name so the output order is stable.
        facetingFields.addAll(this.facetingFieldsFromQuery(piqlQuery));
        List<StrataFacetingField> fieldList = new ArrayList<>(facetingFields);
        Collections.sort(fieldList, new Comparator<StrataFacetingField>() {
            @Override
            public int compare(StrataFacetingField f1, StrataFacetingField f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
        strataResult.setFacetingFields(fieldList);

        return strataResult;
    }

    /**
     * A null map yields an empty list. The order comes from sortFields rather than from the map.
     */
    protected List<StrataField> strataFieldsFromLogMessageFields(Map<String, LogField> msgFields) {
        List<StrataField> strataFields = new ArrayList<StrataField>();
        if (msgFields != null) {
            List<Pair<String, LogField>> sortedFields = LogSearchResultsFormatter.sortFields(msgFields);
            for (Pair<String, LogField> sortedField : sortedFields) {
                String fieldName = sortedField.getFirst();

                // Internal names are skipped, except the log source, which is kept and converted
                // to its display name.
                if (!LogStructUtility.isLogSource(fieldName) && LogStructUtility.isInternalName(fieldName)) {
                    continue;
                }

                strataFields.add(strataFieldFromLogField(LogStructUtility.internalNameToDisplayNameAsString(fieldName),
                        sortedField.getSecond()));
            }
        }
        return strataFields;
    }

    protected List<StrataMatchingTerm> strataMatchingTermsFromLogMessage(LogMessage message, LogMessageHighlighter highlighter) {
        List<StrataMatchingTerm> matchingTerms = new ArrayList<StrataMatchingTerm>();
        Collection<List<MessageToken>> terms;
        // A highlighting failure is logged and gives an empty list, so one bad message does not
        // fail the whole query.
        try {
            terms = highlighter.locateMatches(message);
        } catch (Exception e) {
            logger.error("Failed to locate matches in message: " + message);
            return matchingTerms;
        }
        // Token groups are flattened into a single list, keeping their order.
        for (List<MessageToken> tokens : terms) {
            for (MessageToken t : tokens) {
                matchingTerms.add(strataMatchingTermFromMessageToken(t));
            }
        }
        return matchingTerms;
    }

    protected StrataMatchingTerm strataMatchingTermFromMessageToken(MessageToken token) {
        StrataMatchingTerm matchingTerm = new StrataMatchingTerm();
        matchingTerm.setStartOffset(token.getStartOffset());
        matchingTerm.setValue(token.getValue());
        return matchingTerm;
    }

    protected StrataField strataFieldFromLogField(String fieldName, LogField field) {
        StrataField strataField = new StrataField();
        strataField.setName(fieldName);
        strataField.setValue(strataValueFromFieldValue(field.getValue()));
        strataField.setIsExtracted(false); // all log struct fields are non-extracted
        // The start offset is copied from the field's start position within the message.
        strataField.setStartOffset(field.getStartPosition());
        return strataField;
    }

    protected StrataField strataFieldFromRegexField(MessageField regexField) {
        final String fieldName = regexField.getName();
        final String fieldVal = regexField.getContent();
        StrataField strataField = new StrataField();
        strataField.setName(fieldName);
        strataField.setValue(strataValueFromFieldValue(fieldVal));
        // The start offset is taken from the regex match position, so it points into the original
        // text like the log-struct offsets.
        strataField.setIsExtracted(true); // regex fields are extracted
        strataField.setStartOffset(regexField.getStartPosition());
        return strataField;
    }

    /**
     * Types a raw string by parsing it. "42" becomes NUMERIC 42.0, "abc" stays STRING, and "1e400"
     * overflows to infinity and stays STRING, as does "NaN". A null or empty string is STRING with
     * no numeric value set.
     */
    protected StrataValue strataValueFromFieldValue(String fieldVal) {
        StrataValue sv = new StrataValue();
        StrataType type;

        sv.setValue(fieldVal);

        type = StrataType.STRING;
        if (StringUtils.notEmpty(fieldVal)) {
            try {
                double doubleVal = Double.parseDouble(fieldVal);
                if (!Double.isInfinite(doubleVal) && !Double.isNaN(doubleVal)) {
                    type = StrataType.NUMERIC;
                    sv.setNumericValue(doubleVal);
                }
            } catch (NumberFormatException e) {
                // Treat as STRING
            }
        }
        sv.setType(type);
        return sv;
    }

    /**
     * Builds a value from one select result: an int takes precedence over a float, and a string is
     * the remaining case. For example, int 7 gives "7" with numeric value 7.0, and float 2.5 gives
     * "2.5".
     */
    protected StrataValue strataValueFromSelectResult(SelectResult r) {
        StrataValue sv = new StrataValue();
        if (r.isSetIntValue()) {
            sv.setNumericValue(r.getIntValue());
            sv.setValue(Long.toString(r.getIntValue()));
            sv.setType(StrataType.NUMERIC);
        } else if (r.isSetFloatValue()) {
            sv.setNumericValue(r.getFloatValue());
            sv.setValue(Double.toString(r.getFloatValue()));
            sv.setType(StrataType.NUMERIC);
        } else {
            // This check runs only when assertions are enabled. Without them, any result that is
            // neither int nor float is read as a string.
            assert r.isSetStringValue();
            sv.setValue(r.getStringValue());
            sv.setType(StrataType.STRING);
        }
        return sv;
    }

    protected Set<StrataFacetingField> facetingFieldsFromQuery(String piqlQuery) {
        Set<StrataFacetingField> strataFacetingFields = new HashSet<StrataFacetingField>();
        // The PIQL is parsed back into search parameters only to read the faceting fields it
        // references.
        LogSearchParamsHelper paramsHelper = LogSearchParamsBuilderDeprecatedNewPiql.constructFromPiql(piqlQuery, null, false);
        Set<FacetingField> facetingFields = paramsHelper.getFacetingFields();
        for (FacetingField f : facetingFields) {
            strataFacetingFields.add(strataFacetingFieldFromFacetingField(f));
        }
        return strataFacetingFields;
    }

    private StrataFacetingField strataFacetingFieldFromStrataField(StrataField strataField) {
        StrataFacetingField strataFacetingField = new StrataFacetingField();
        // The extracted flag is read from the field directly rather than through an accessor.
        strataFacetingField.setIsExtracted(strataField.isExtracted);
        strataFacetingField.setName(strataField.getName());
        // isNumber is set only for non-STRING values, i.e. NUMERIC; otherwise it is left at its
        // default.
        if (StrataType.STRING != strataField.getValue().getType()) {
            strataFacetingField.setIsNumber(true);
        }
        return strataFacetingField;
    }

    protected StrataFacetingField strataFacetingFieldFromFacetingField(FacetingField facetingField) {
        StrataFacetingField strataFacetingField = new StrataFacetingField();
        strataFacetingField.setIsExtracted(facetingField.getIsExtracted());
        String fieldName = facetingField.getInternalName();
        // Only the log source is renamed to its display name; other internal names pass through
        // unchanged.
        if (LogStructUtility.isLogSource(fieldName)) {
            fieldName = LogStructUtility.internalNameToDisplayNameAsString(fieldName);
        }
        strataFacetingField.setName(fieldName);
        if (ConstraintFieldType.NUMBER == facetingField.getFieldType()) {
            strataFacetingField.setIsNumber(true);
        }
        return strataFacetingField;
    }

    /**
     * Keeps the two-level nesting as it is: each inner list of Strata constraints becomes one
     * inner list of Constraint objects. Null input, or a null outer list, yields an empty list.
     */
    protected List<List<Constraint>> constraintInfoFromStrataConstraints(StrataQueryConstraints strataConstraints)
            throws InvalidRequest {
        List<List<Constraint>> constraints = new ArrayList<List<Constraint>>();

        if (strataConstraints != null) {
            List<List<StrataQueryConstraint>> strataAndConstraints = strataConstraints.getConstraints();

            if (strataAndConstraints != null) {
                for (List<StrataQueryConstraint> strataOrConstraints : strataAndConstraints) {
                    List<Constraint> orConstraintInfos = new ArrayList<Constraint>();
                    for (StrataQueryConstraint strataOrConstraint : strataOrConstraints) {
                        ConstraintOperator op;
                        try {
                            // A null or unknown operator is reported to the caller as
                            // InvalidRequest, using the message of the IllegalArgumentException.
                            op = piqlConstraintOperatorFromStrataConstraintOperator(strataOrConstraint.getOperator());
                        } catch (IllegalArgumentException e) {
                            throw new InvalidRequest(e.getMessage());
                        }
                        Constraint ci = new Constraint();
                        // Field names arrive as display names and are converted to internal names
                        // before going into the PIQL.
                        ci.setInternalName(LogStructUtility.displayNameToInternalName(strataOrConstraint.getFieldName()));
                        ci.setValue(strataOrConstraint.getFieldVal());
                        ci.setOperator(op);
                        orConstraintInfos.add(ci);
                    }
                    constraints.add(orConstraintInfos);
                }
            }
        }
        return constraints;
    }

    protected PiqlFunction piqlFunctionFromStrataAggregationFunction(StrataAggregationFunction strataAggregation) {
        try {
            // Maps by enum constant name. Any failure, such as a null function or a name with no
            // PiqlFunction counterpart, falls back to COUNT.
            return PiqlFunction.valueOf(strataAggregation.name());
        } catch (Exception e) {
            return PiqlFunction.COUNT;
        }
    }

    protected List<GroupByField> groupByFieldsFromStrataGroupByFields(List<StrataGroupByField> groupByFields) {
        List<GroupByField> fields = new ArrayList<GroupByField>();

        // A null list means no grouping fields, so an empty list is returned.
        if (groupByFields == null) {
            return fields;
        }

        for (StrataGroupByField strataField : groupByFields) {
            GroupByField field = new GroupByField();
            field.setInternalName(LogStructUtility.displayNameToInternalName(strataField.getFieldName()));
            // FIXED_BUCKET and CUSTOM_BUCKET map one-to-one, and every other group-by type becomes
            // EACH_VALUE.
            switch (strataField.getGroupByType()) {
                case FIXED_BUCKET: field.setNumericGroupByType(NumericGroupByType.FIXED_BUCKET); break;
                case CUSTOM_BUCKET: field.setNumericGroupByType(NumericGroupByType.CUSTOM_BUCKET); break;
                default: field.setNumericGroupByType(NumericGroupByType.EACH_VALUE); break;
            }
            // The numeric group-by value is copied whatever the type, including EACH_VALUE.
            field.setNumericGroupByValue(strataField.getGroupByValue());

            fields.add(field);
        }

        return fields;
    }

    /**
     * Translates each supported Strata operator to its PIQL counterpart.
     */
    protected ConstraintOperator piqlConstraintOperatorFromStrataConstraintOperator(StrataConstraintOperator op)
            throws IllegalArgumentException {
        if (op != null) {
            switch (op) {
                case EQUALS: return ConstraintOperator.EQUAL;
                case CONTAINS_TOKENS: return ConstraintOperator.CONTAINS;
                case NOT_EQUALS: return ConstraintOperator.NOT_EQUAL;
                case NOT_CONTAINS_TOKENS: return ConstraintOperator.DOES_NOT_CONTAIN;
                case GREATER_THAN: return ConstraintOperator.GREATER_THAN;
                case GREATER_OR_EQUAL: return ConstraintOperator.GREATER_OR_EQUAL;
                case LESS_THAN: return ConstraintOperator.LESS_THAN;
                case LESS_OR_EQUAL: return ConstraintOperator.LESS_OR_EQUAL;
                case MATCHES_REGEX: return ConstraintOperator.MATCH;
                case STARTS_WITH: return ConstraintOperator.STARTS_WITH;
                case NOT_STARTS_WITH: return ConstraintOperator.NOT_STARTS_WITH;
            }
        }
        // Reached for null or for any constant not listed above; a null operator gives the message
        // "Invalid operator: null".
        throw new IllegalArgumentException("Invalid operator: " + op);
    }
}
