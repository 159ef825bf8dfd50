package com.vmware.loginsight.api.impl;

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
import com.vmware.loginsight.api.StrataService;
import com.vmware.loginsight.api.StrataService.StrataAggregationFunction;
import com.vmware.loginsight.api.StrataService.StrataConstraintOperator;
import com.vmware.loginsight.api.StrataService.StrataFacetingField;
import com.vmware.loginsight.api.StrataService.StrataField;
import com.vmware.loginsight.api.StrataService.StrataGroupByField;
import com.vmware.loginsight.api.StrataService.StrataMatchingTerm;
import com.vmware.loginsight.api.StrataService.StrataMessage;
import com.vmware.loginsight.api.StrataService.StrataMessageId;
import com.vmware.loginsight.api.StrataService.StrataQueryConstraint;
import com.vmware.loginsight.api.StrataService.StrataQueryConstraints;
import com.vmware.loginsight.api.StrataService.StrataQueryId;
import com.vmware.loginsight.api.StrataService.StrataQueryResult;
import com.vmware.loginsight.api.StrataService.StrataQueryRoutingId;
import com.vmware.loginsight.api.StrataService.StrataQueryStatus;
import com.vmware.loginsight.api.StrataService.StrataTable;
import com.vmware.loginsight.api.StrataService.StrataType;
import com.vmware.loginsight.api.StrataService.StrataValue;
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
import com.vmware.vapi.Message;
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
 * This class implements an internal service that provides the logic for providing
 * the Strata LI query APIs.  It relies on the existing masters and backend
 * services for most of the operations,
 * and then delegates some work to the display generator to show previews.  For the most
 * part, the only thing this class is responsible is converting requests and results
 * between the Strata classes and the internal ones used by the rest of the stack (and do
 * a little validation directly).
 */
public class StrataQueryService {
    /**
     * This version is stamped on every master search request built by this class.
     */
    private final static String STRATA_VERSION = Version.getDefaultInstance().version();
    protected static final Logger logger = CustomLogger.getLogger(StrataQueryService.class);

    /* Timeout for master RPCs, also used as the fallback when deriving a client timeout
     * from a caller's wait time.  Client timeouts are never below MIN_RPC_TIMEOUT_MILLIS.
     */
    private static final int RPC_TIMEOUT_MILLIS = (int)TimeUnit.MINUTES.toMillis(2);
    /**
     * This is a floor for the derived client timeout, so a tiny or zero wait still leaves the RPC
     * 500 ms.
     */
    private static final int MIN_RPC_TIMEOUT_MILLIS = 500;
    private static final int RPC_TIMEOUT_FALLBACK = RPC_TIMEOUT_MILLIS;
    private static final MasterListQueriesRequest GLOBAL_LIST_QUERY_REQ = new MasterListQueriesRequest();

    // Metrics tracking
    public final LogInsightMetrics metrics = LogInsightMetrics.getInstance();

    // Message query metrics
    public final Counter failedPiqlQueries = metrics.createCounter(getClass(),"failed-piql-queries");
    public final Counter successfulPiqlQueries = metrics.createCounter(getClass(),"successful-piql-queries");
    public final Counter failedMessageQueries = metrics.createCounter(getClass(),"failed-event-queries");
    public final Counter successfulMessageQueries = metrics.createCounter(getClass(),"successful-event-queries");

    // Group by query metrics
    public final Counter failedGroupByQueries = metrics.createCounter(getClass(),"failed-groupby-queries");
    public final Counter successfulGroupByQueries = metrics.createCounter(getClass(),"successful-groupby-queries");

    // Incremental query metrics
    public final Counter failedIncrementalQueries = metrics.createCounter(getClass(),"failed-incremental-queries");
    public final Counter successfulIncrementalQueries = metrics.createCounter(getClass(),"successful-incremental-queries");

    public final Counter failedIncrementalGroupByQueries = metrics.createCounter(getClass(),"failed-incremental-groupby-queries");
    public final Counter successfulIncrementalGroupByQueries = metrics.createCounter(getClass(),"successful-incremental-groupby-queries");

    // Query cancellation metrics
    public final Counter failedCancellations = metrics.createCounter(getClass(),"failed-cancellations");
    public final Counter successfulCancellations = metrics.createCounter(getClass(),"successful-cancellations");

    // Singleton service
    private static final StrataQueryService instance = new StrataQueryService();
    public static StrataQueryService getInstance() { return instance; }

    private StrataQueryService() {
    }

    /**
     * Runs a PIQL query and returns the requested range of results.
     *
     * @param query The Piql query to execute.
     * @param waitMillis The amount of time to wait.
     * @param from They 1-based index of the result to start with (1 = first result, 2 = second result, etc...).
     * @param count The maximum number of messages to return.
     * @param queryId An optional query Id to use for cancellation, etc.
     *
     * @return A populated StrataQueryResult (the results of the query).
     */
    public StrataService.StrataQueryResult piqlQuery(
        String query, Long waitMillis, Long from, Long count, StrataService.StrataQueryId queryId) 
        throws com.vmware.vapi.bindings.exception.InternalServerError,
            com.vmware.vapi.bindings.exception.TimedOut,
            com.vmware.vapi.bindings.exception.InvalidRequest {
        StrataServiceValidator.validateMessageQueryArguments(waitMillis, from, count, null, null, queryId);
        if (StringUtils.empty(query)) {
            throw new com.vmware.vapi.bindings.exception.InvalidRequest(
                    new Message[]{StrataServiceUtil.message("query cannot be empty")});
        }

        MasterSearchRequest request = new MasterSearchRequest().setVersion(STRATA_VERSION)
                .setQuery(query);

        // A null from starts at the first result, and a null count asks for 10 results.
        int resultsFrom = (from != null) ? from.intValue() : 1;
        request.setResultsFrom(resultsFrom);
        int resultsCount = (count != null) ? count.intValue() : 10;
        // resultsTo is inclusive. For example, from = 21 and count = 5 requests results 21..25,
        // and the defaults give 1..10.
        request.setResultsTo(resultsFrom + resultsCount - 1);
        try {
            // Every request carries a token. When the caller gives none, one is generated here,
            // and it comes back as the result's query id, so the caller can still cancel the query
            // or list it.
            if (queryId == null) {
                queryId = generateQueryId();
            }
            ClientInfo clientInfo = new ClientInfo().setOrigin(ClientOrigin.VAPI_PIQL_QUERY);
            // A null wait is passed to the master as Long.MAX_VALUE, so the master is not given a
            // deadline.
            long timeout = waitMillis == null ? Long.MAX_VALUE : waitMillis;
            // The client-side RPC timeout is derived from the wait, with RPC_TIMEOUT_FALLBACK as
            // the fallback. It is never below MIN_RPC_TIMEOUT_MILLIS, so a very small wait still
            // leaves the call 500 ms.
            LogSearchMaster.Iface stub =
                    (LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(
                            ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
                            Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK)));
            // Hand the search off to the Log Search Master, tagged with the query ID.
            SearchResults results = stub.search(request.setRequestToken(queryId.getId()).setClientInfo(clientInfo), timeout);
            // Put the piql back in the results struct.
            results.piql = query;
            // toStrataQueryResult reads getPiql() for previews, highlighting and faceting. The
            // query text has to be on the results before conversion.
            StrataService.StrataQueryResult result = strataQueryResultFromSearchResults(results);
            successfulPiqlQueries.inc();
            return result;
        } catch (Exception e) {
            logger.error("Query failed", e);
            failedPiqlQueries.inc();
            throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Query failed: " + e.getMessage())});
        }
    }

    /**
     * Runs a user query with the given time range and constraints and returns the requested range of results.
     *
     * @param query The text of the user query.
     * @param waitMillis The amount of time to wait.
     * @param from They 1-based index of the result to start with (1 = first result, 2 = second result, etc...).
     * @param count The maximum number of messages to return.
     * @param startTimeMillis The start time of the query.
     * @param endTimeMillis The end time of the query.
     * @param constraints A list of field constraints to search on.
     * @param queryId An optional query Id to use for cancellation, etc.
     *
     * @return A populated StrataQueryResult (the results of the query).
     */
    public StrataService.StrataQueryResult messageQuery(
        String query, Long waitMillis, Long from, Long count, Long startTimeMillis, Long endTimeMillis,
        StrataService.StrataQueryConstraints constraints, StrataService.StrataQueryId queryId) 
        throws com.vmware.vapi.bindings.exception.InternalServerError,
            com.vmware.vapi.bindings.exception.TimedOut,
            com.vmware.vapi.bindings.exception.InvalidRequest {
        StrataServiceValidator.validateMessageQueryArguments(waitMillis, from, count, startTimeMillis, endTimeMillis, queryId);

        // Construct a MasterSearchRequest.
        MasterSearchRequest request = createSearchRequest(query, from, count, startTimeMillis, endTimeMillis, constraints);

        try {
            // A token is always set, as in piqlQuery, so the returned query id can be used for
            // cancellation.
            if (queryId == null) {
                queryId = generateQueryId();
            }
            ClientInfo clientInfo = new ClientInfo().setOrigin(ClientOrigin.VAPI_MESSAGE_QUERY);
            // A null wait means no deadline for the master. The client timeout is floored at
            // MIN_RPC_TIMEOUT_MILLIS.
            long timeout = waitMillis == null ? Long.MAX_VALUE : waitMillis;
            // Hand the search off to the Log Search Master.
            SearchResults results = LogSearchMasterClientPools.getInstance()
                    .getLocalClientStub(Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK)))
                    .search(request.setRequestToken(queryId.getId()).setClientInfo(clientInfo), timeout);
            StrataService.StrataQueryResult result = strataQueryResultFromSearchResults(results);
            successfulMessageQueries.inc();
            return result;
        } catch (Exception e) {
            logger.error("Query failed: " + e.getMessage());
            failedMessageQueries.inc();
            throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Query failed: " + e.getMessage())});
        }
    }

    /**
     * This function is used to poll for additional results of a message query.  The routing id that is returned by the
     * messageQuery function identifies the query whose further results are requested.
     *
     * @param routingId The routing ID for the query that should return additional messages.
     * @param waitMillis The amount of time to wait.
     *
     * @return A populated StrataQueryResult (the results of the query).
     */
    public StrataService.StrataQueryResult incrementalMessageQuery(
        StrataService.StrataQueryRoutingId routingId, Long waitMillis) 
        throws com.vmware.vapi.bindings.exception.InternalServerError,
            com.vmware.vapi.bindings.exception.TimedOut,
            com.vmware.vapi.bindings.exception.InvalidRequest {
        StrataServiceValidator.validateIncrementalQuery(routingId, waitMillis);
        // The routing token comes from a previous result's routing id. Terminate is false so the
        // master continues the query instead of ending it.
        String routingToken = routingId.getId();

        try {
            // Hand the query off to the Log Search Master.
            long timeout = waitMillis == null ? Long.MAX_VALUE : waitMillis;
            LogSearchMaster.Iface stub =
                    (LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(
                            ServiceName.LOGSEARCH_MASTER_SERVICE, "getMoreResults",
                            Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK)));
            SearchResults results = stub.getMoreResults(
                    new MasterMoreResultsRequest().setRoutingToken(routingToken).setTerminate(false), timeout);
            StrataService.StrataQueryResult result = strataQueryResultFromSearchResults(results);
            successfulIncrementalQueries.inc();
            return result;
        } catch (Exception e) {
            logger.error("Incremental query failed", e);
            failedIncrementalQueries.inc();
            throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Incremental query failed: " + e.getMessage())});
        }
    }

    /**
     * The aggregation service runs a query with aggregation functions such as count, average etc executed on a column along
     * with a group by constraint. It supports querying both an arbitrary time range as well as time series data.
     *
     * Messages are aggregated on each groupByField and a value is computed from each aggregation function value. Thus,
     * if there are 5 possible values of hostname and an 'average' of 'source' field is computed when grouping by
     * hostname, the service would return an array of 5 numbers, each one for a different value of the hostname field.
     * The resulting tabular data is returned in a tabular format as specified in the return type.
     *
     * @param query The text of the user query.
     * @param waitMillis The amount of time to wait.
     * @param startTimeMillis The start time of the query.  If null, the query covers the last 5 minutes
     * @param endTimeMillis The end time of the query.  If null, the latest time known to the master is used
     * @param constraints A list of field constraints to search on
     * @param fields A list of fields to group the result by
     * @param timeSeries Whether to return time series data
     * @param timeWindowGrouping Size of a time series window in milliseconds
     * @param aggregationFunction Aggregation function to apply on the aggregationField
     * @param aggregationField Field on which the aggregation function will be applied
     * @param limit Maximum number of groups to return
     * @param queryId An optional query Id to use for cancellation, etc.
     *
     * @return A populated StrataQueryResult (the results of the query).
     */

    public StrataService.StrataQueryResult aggregationQuery(
        String query, Long waitMillis, Long startTimeMillis, Long endTimeMillis,
        StrataService.StrataQueryConstraints constraints, List<StrataService.StrataGroupByField> fields, Boolean timeSeries, Long timeWindowGrouping,
        StrataService.StrataAggregationFunction aggregationFunction, String aggregationField, Long limit, StrataService.StrataQueryId queryId)
    throws com.vmware.vapi.bindings.exception.InternalServerError,
        com.vmware.vapi.bindings.exception.TimedOut,
        com.vmware.vapi.bindings.exception.InvalidRequest {

        // Validation runs before createGroupByRequest, because that method may already call the
        // master to fill in missing time bounds.
        StrataServiceValidator.validateGroupByQueryArguments(waitMillis, startTimeMillis, endTimeMillis, timeSeries, fields, queryId, limit);
        MasterSearchRequest request = createGroupByRequest(query, startTimeMillis, endTimeMillis, constraints, fields,
                                                           timeSeries, timeWindowGrouping, aggregationFunction, aggregationField, limit);

        try {
            // The token is attached to the request here and not inside createGroupByRequest.
            if (queryId == null) {
                queryId = generateQueryId();
            }
            long timeout = (waitMillis == null ? Long.MAX_VALUE : waitMillis);
            // Hand the search off to the Log Search Master.
            LogSearchMaster.Iface stub =
                    (LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(
                            ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
                            Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK)));
            SearchResults results = stub.search(request.setRequestToken(queryId.getId()), timeout);
            StrataService.StrataQueryResult result = strataQueryResultFromSearchResults(results);
            successfulGroupByQueries.inc();
            return result;
        } catch (Exception e) {
            logger.error("Query failed: " + e.getMessage());
            failedGroupByQueries.inc();
            throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Query failed: " + e.getMessage())});
        }
    }

    /**
     * Run a previous aggregation query and return incremental results. A routing ID should be provided which can be used
     * to identify the original query. The service looks for new data to return.
     *
     * @param routingId A routing ID that will identify an original aggregation query (Group By)
     * @param waitMillis Number of milliseconds to wait for the result
     * @return A populated StrataQueryResult (the incremental results of the query).
     * @throws com.vmware.vapi.bindings.exception.InternalServerError
     * @throws com.vmware.vapi.bindings.exception.TimedOut
     * @throws com.vmware.vapi.bindings.exception.InvalidRequest
     *
     */
    public StrataService.StrataQueryResult incrementalAggregationQuery(
           StrataService.StrataQueryRoutingId routingId, Long waitMillis)
       throws com.vmware.vapi.bindings.exception.InternalServerError,
       com.vmware.vapi.bindings.exception.TimedOut,
       com.vmware.vapi.bindings.exception.InvalidRequest {
        StrataServiceValidator.validateIncrementalQuery(routingId, waitMillis);
        // Same continuation contract as incrementalMessageQuery. Only the metrics counters differ.
        String routingToken = routingId.getId();

        try {
            // Hand the query off to the Log Search Master.
            long timeout = waitMillis == null ? Long.MAX_VALUE : waitMillis;
            LogSearchMaster.Iface stub =
                    (LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(
                            ServiceName.LOGSEARCH_MASTER_SERVICE, "getMoreResults",
                            Math.max(MIN_RPC_TIMEOUT_MILLIS, ThriftUtils.deriveClientTimeoutMillis(timeout, RPC_TIMEOUT_FALLBACK)));
            SearchResults results = stub.getMoreResults(
                    new MasterMoreResultsRequest().setRoutingToken(routingToken).setTerminate(false), timeout);
            StrataService.StrataQueryResult result = strataQueryResultFromSearchResults(results);
            successfulIncrementalGroupByQueries.inc();
            return result;

        } catch (Exception e) {
            logger.error("Incremental query failed", e);
            failedIncrementalGroupByQueries.inc();
            throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Incremental query failed: " + e.getMessage())});
        }
    }

    /**
     * This function is used to generate a string id that the caller can use to cancel a query.  To cancel a query,
     * the request id must be specified when making the query.
     *
     * @return This function returns a StrataQueryId object.
     */
    public StrataService.StrataQueryId generateQueryId() throws com.vmware.vapi.bindings.exception.InternalServerError {
        String token = LogSearchMasterTokenGenerator.next();
        StrataQueryId id = new StrataQueryId();
        id.setId(token);
        return id;
    }

    /**
     * This function is used to get a list of all running queries.
     *
     * @return List<StrataQueryStatus>
     * @throws com.vmware.vapi.bindings.exception.InternalServerError
     */
    public List<StrataService.StrataQueryStatus> listQueries() throws com.vmware.vapi.bindings.exception.InternalServerError {
        try {
            LogSearchMaster.Iface stub =
                    (LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(
                            ServiceName.LOGSEARCH_MASTER_SERVICE, "listQueries", RPC_TIMEOUT_MILLIS);
            // One shared request instance is reused for every call. It is never modified in this
            // class.
            List<QueryStatus> queries = stub.listQueries(GLOBAL_LIST_QUERY_REQ);
            List<StrataQueryStatus> results = new ArrayList<StrataQueryStatus>(queries.size());
            for (QueryStatus q : queries) {
                StrataQueryStatus sqs = new StrataQueryStatus();
                StrataQueryId id = new StrataQueryId();
                id.setId(q.getToken());
                sqs.setId(id);
                sqs.setElapse(q.getElapse());
                // Only the PENDING status maps to pending; every other status code reports false.
                sqs.setPending(q.getStatus() == QueryStatusCode.PENDING);
                results.add(sqs);
            }
            return results;
        }
        catch (Exception e) {
            logger.error("Failed to list queries", e);
            throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Failed to list queries: " + e.getMessage())});
        }
    }

    /**
     * This function is used to cancel a query that is in progress, using the same id provided in the query request.
     *
     * @param queryId The query ID use to launch the query to be cancelled
     */
    public void cancelQuery(StrataService.StrataQueryId queryId) 
        throws com.vmware.vapi.bindings.exception.InternalServerError,
            com.vmware.vapi.bindings.exception.TimedOut,
            com.vmware.vapi.bindings.exception.InvalidRequest {
        // Unlike the query methods, the id is required here, since a token is what identifies the
        // query to cancel.
        StrataServiceValidator.validateRequiredQueryId(queryId);
        
        // Cancellation is just a call to the Log Search Master, so do it here.
        try {
            LogSearchMasterClientPools.getInstance().getLocalClientStub().cancel(queryId.getId());
            successfulCancellations.inc();
        } catch (Exception e) {
            logger.error("Cancellation failed", e);
            failedCancellations.inc();
            throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Cancellation failed: " + e.getMessage())});
        }
    }

    /**
     * This function is used to retrieve the message associated with the specified StrataMessageId.
     *
     * @return The StrataMessage corresponding to the input StrataMessageId.
     */
    public StrataService.StrataMessage getMessage(StrataService.StrataMessageId messageId) 
        throws com.vmware.vapi.bindings.exception.InvalidRequest {

        // Convert the StrataMessageId to a MessageIdTimestamp
        MessageIdTimestamp msgIdTs = new MessageIdTimestamp();
        // Rebuilds the bucket UUID from the two halves that toStrataQueryResult split out with
        // getMostSignificantBits and getLeastSignificantBits. Both sides must keep the same
        // high/low order, or ids handed out by a query will not resolve here.
        String uuid = new UUID(messageId.getBucketHigh(), messageId.getBucketLow()).toString();
        msgIdTs.setBucketId(new BucketId().setUuid(uuid))
                .setSegOffset(messageId.getSegmentOffset())
                .setMsgId((int) messageId.getMessageIndex());

        // Call retrieveMessages with the given message id and get the LogMessage in return.  Copy data from the LogMessage to the
        // StrataMessage and return.
        LogMessage msg = null;
        MasterRetrieveMessagesRequest req = new MasterRetrieveMessagesRequest();
        req.addToMessageIds(msgIdTs);
        try {
            // If the master returns an empty message list, get(0) throws inside this try and
            // surfaces as InternalServerError rather than as "Message ID cannot be found".
            msg = LogSearchMasterClientPools.getInstance().getLocalClientStub(RPC_TIMEOUT_MILLIS)
                    .retrieveMessages(req).getMessages().get(0);
        } catch (Exception e) {
            logger.error("Retrieving log message failed", e);
            throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Retrieving log message failed: " + e.getMessage())});
        }
        // A message counts as missing when the master returns null, returns null text, or returns
        // empty text with no parsed fields. Empty text alone is accepted as long as fields are
        // set. This case is reported as InvalidRequest, not as a server error.
        if (msg == null || msg.getOriginalText() == null || (msg.getOriginalText().isEmpty() && !msg.isSetFields())) {
            throw new com.vmware.vapi.bindings.exception.InvalidRequest(
                    new Message[]{StrataServiceUtil.message("Message ID cannot be found")});
        }

        StrataMessage result = new StrataMessage();
        result.setMessageId(messageId);
        result.setMessageText(msg.getOriginalText());
        result.setMessageTimestamp(msg.getTimestamp());
        // Arrival time is reported as the message timestamp, the same as in toStrataQueryResult.
        result.setArrivalTimestamp(msg.getTimestamp());
        result.setFields(strataFieldsFromLogMessageFields(msg.getFields()));

        return result;
    }

    /**
     * This function is used to create and populate a MasterSearchRequest given the Strata form of the equivalent information.
     *
     * @param query The text of the user query.
     * @param from They 1-based index of the result to start with (1 = first result, 2 = second result, etc...).
     * @param count The maximum number of events to return.
     * @param startTimeMillis The start time of the query.
     * @param endTimeMillis The end time of the query.
     * @param constraints A list of field constraints to search on
     *
	 * @return The MasterSearchRequest object generated from the input data.
     */
    protected MasterSearchRequest createSearchRequest(String query, 
                                                      Long from, 
                                                      Long count, 
                                                      Long startTimeMillis, 
                                                      Long endTimeMillis,
                                                      StrataService.StrataQueryConstraints constraints) 
        throws com.vmware.vapi.bindings.exception.InvalidRequest {
        // Construct a piql query using the given arguments.
        String piqlQuery = new PiqlQueryBuilder().constructMessageQuery(query, startTimeMillis, endTimeMillis,
                ConstraintToggleType.NONE, constraintInfoFromStrataConstraints(constraints), null, null, null);

		// Construct a MasterSearchRequest from the piql and from-to.
        MasterSearchRequest request = new MasterSearchRequest().setVersion(STRATA_VERSION);
		request.setQuery(piqlQuery);
        int resultsFrom = (from != null) ? from.intValue() : 1;
		request.setResultsFrom(resultsFrom);
        int resultsCount = (count != null) ? count.intValue() : 10;
		request.setResultsTo(resultsFrom + resultsCount - 1);
		return request;
	}

    /**
     *  Creates the MasterSearchRequest for an aggregation (group by) query
     *
     * @param query The text of the user query.
     * @param startTimeMillis The start time of the query.  If null, the query covers the last 5 minutes
     * @param endTimeMillis The end time of the query.  If null, the latest time known to the master is used
     * @param constraints A list of field constraints to search on
     * @param fields A list of fields to group the result by
     * @param timeSeries Whether to compute the query as a time series
     * @param timeWindowGrouping Size of a time series window in milliseconds; derived from the time range if null
     * @param aggregationFunction Aggregation function to apply on the aggregationField
     * @param aggregationField Field on which the aggregation function will be applied
     * @param limit Maximum number of groups to return, or null for no limit
     *
	 * @return The MasterSearchRequest object generated from the input data.
     */
    protected MasterSearchRequest createGroupByRequest(String query,
                                                       Long startTimeMillis,
                                                       Long endTimeMillis,
                                                       StrataService.StrataQueryConstraints constraints,
                                                       List<StrataGroupByField> fields,
                                                       Boolean timeSeries,
                                                       Long timeWindowGrouping,
                                                       StrataService.StrataAggregationFunction aggregationFunction,
                                                       String aggregationField,
                                                       Long limit)
               throws com.vmware.vapi.bindings.exception.InvalidRequest,
                      com.vmware.vapi.bindings.exception.InternalServerError {
        // A missing start time defaults to 5 minutes before the end of the master's time range,
        // a missing end time to the end of that range.
        if (startTimeMillis == null || endTimeMillis == null) {
            try {
               // The master's time range is fetched only when at least one bound is missing. A
               // caller-supplied bound is never overwritten.
               LogSearchMaster.Iface client = LogSearchMasterClientPools.getInstance().getLocalClientStub(RPC_TIMEOUT_MILLIS);
               TimeRange range = client.getTimeRange(new MasterGetTimeRangeRequest());

               if (startTimeMillis == null) {
                  // The window is 300000 ms wide, counting both ends. For example, with
                  // range.getTo() = 1000000 the start becomes 700001, so 700001..1000000 spans
                  // exactly 300000 ms.
                  startTimeMillis = range.getTo() - 300000 + 1; // last 5 minutes
               }
               if (endTimeMillis == null) {
                  endTimeMillis = range.getTo();
               }
            }
            catch (TException e) {
                logger.error("Query failed: " + e.getMessage());
                failedGroupByQueries.inc();
                // A failure to read the time range is reported as InternalServerError before any
                // piql is built.
                throw new com.vmware.vapi.bindings.exception.InternalServerError(new Message[]{StrataServiceUtil.message(
                    "Query failed: " + e.getMessage())});
            }
        }

        // Use the time series flag to determine whether the query should be computed as a time series or if a single value should be returned
        Long grouping = null;
        // Grouping stays null unless timeSeries is explicitly true, which yields a single
        // aggregate per group. An explicit timeWindowGrouping wins. Otherwise the window size is
        // derived from the time range, which is complete at this point.
        if (timeSeries != null && timeSeries) {
            if (timeWindowGrouping != null) {
                grouping = timeWindowGrouping;
            } else {
                // The grouping window is derived from the final start and end, after the defaults
                // above have been applied.
                grouping = TimeWindowGrouping.calculateGroupingWindow(startTimeMillis, endTimeMillis).getNumMillis();
            }
        }

        // Construct a piql query using the given arguments.
        String piqlQuery = new PiqlQueryBuilder().constructGroupByQuery(query, new PiqlFunctionGroupList(
                                                                        piqlFunctionFromStrataAggregationFunction(aggregationFunction),
                                                                        aggregationField), startTimeMillis, endTimeMillis, ConstraintToggleType.NONE,
                                                                        constraintInfoFromStrataConstraints(constraints), null, null,
                                                                        groupByFieldsFromStrataGroupByFields(fields), grouping, null, (limit == null? -1 : limit.intValue()));


        // A group by query returns a single page of results.
        MasterSearchRequest request = new MasterSearchRequest().setVersion(STRATA_VERSION);
        // Group-by results come back as one table, so the page is fixed at 1..1 whatever the
        // caller asked for. A null limit was passed to the builder above as -1, meaning no limit.
        request.setQuery(piqlQuery).setResultsFrom(1).setResultsTo(1);
        return request;
    }

    /**
     *  Having the results from a MasterSearchRequest ready, this method will generate and return the StrataQueryResult object
     *
     * @param searchResults The SearchResult object containing the result of a search master request
     * @return The StrataQueryResult created from the given SearchResult object
     */
    protected StrataService.StrataQueryResult strataQueryResultFromSearchResults(SearchResults searchResults)
            throws Exception {
        // The presence of group results selects the tabular conversion. Otherwise the results are
        // treated as a message query and previews are fetched.
        if (searchResults.getGroupResults() != null) {
            return strataQueryResultFromGroupResults(searchResults);
        } else {
            // A new preview generator is created for each conversion.
            return toStrataQueryResult(searchResults, new MessagePreviewGenerator());
        }
    }

    private StrataQueryResult strataQueryResultFromGroupResults(SearchResults searchResults)
            throws Exception {
        StrataService.StrataQueryResult strataResult = new StrataService.StrataQueryResult();
        StrataQueryId queryId = new StrataQueryId();
        queryId.setId(searchResults.getRequestToken());
        strataResult.setQueryId(queryId);

        StrataQueryRoutingId routingId = new StrataQueryRoutingId();
        routingId.setId(searchResults.getRoutingToken());
        strataResult.setRoutingId(routingId);

        strataResult.setMessages(new ArrayList<StrataMessage>());
        strataResult.setFacetingFields(new ArrayList<StrataFacetingField>());
        GroupSearchResults groupResults = searchResults.getGroupResults();
        // Both null and empty group-by values count as no hits.
        boolean hasHits = (groupResults.getGroupByValues() != null && groupResults.getGroupByValues().size() > 0);
        strataResult.setMoreIncrementalResults(searchResults.isMoreToFollow());
        // The total is the number of groups, not the number of messages.
        strataResult.setTotal(groupResults.getTotalGroups());

        // Without group-by values no table is set at all. The result still carries ids, the total
        // and empty message and faceting lists.
        if (hasHits) {
            List<String> headers = new ArrayList<String>();
            List<StrataValue> row;
            for (String header : groupResults.getGroupByFields()) {
                headers.add(header);
            }
            for (String header : groupResults.getSelectFields()) {
                headers.add(header);
            }
            List<List<StrataValue>> rows = new ArrayList<List<StrataValue>>();
            Iterator<List<SelectResult>> resultsIter = groupResults.getGroupSelectResults().iterator();
            // Rows pair the i-th group-by value list with the i-th select result list. The two
            // lists must be the same length, because next() on an exhausted iterator throws, and
            // the caller turns that into InternalServerError.
            for (List<String> groupByVals : groupResults.getGroupByValues()) {
                // Each row holds the group-by values first and then the select values, matching
                // the header order built above.
                row = new ArrayList<StrataValue>();

                for (Iterator<String> groupByValsIter = groupByVals.iterator(); groupByValsIter.hasNext();) {
                    String val = groupByValsIter.next();
                    row.add(strataValueFromFieldValue(val));
                }
                for (Iterator<SelectResult> selIter = resultsIter.next().iterator(); selIter.hasNext();) {
                    SelectResult result = selIter.next();
                    row.add(strataValueFromSelectResult(result));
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
     * Convert results from a query (that have preview information associated with them) into a StrataQueryResult
     *
     * @param searchResults search results with message IDs to turn into preview messages
     * @param displayGen generator used to retrieve the message previews
     * @return The StrataQueryResult being built
     */
    protected StrataService.StrataQueryResult toStrataQueryResult(SearchResults searchResults,
                                                                  MessagePreviewGenerator displayGen) throws Exception {
        String piqlQuery = searchResults.getPiql();

        // Create the outer query result.
        StrataService.StrataQueryResult strataResult = new StrataService.StrataQueryResult();

        // Put the searchResult request ID in as the query ID.
        StrataQueryId queryId = new StrataQueryId();
        queryId.setId(searchResults.getRequestToken());
        strataResult.setQueryId(queryId);

        // Create the routing ID from the SearchResult's routing ID
        StrataQueryRoutingId routingId = new StrataQueryRoutingId();
        routingId.setId(searchResults.getRoutingToken());
        strataResult.setRoutingId(routingId);

        // Build the messages associated with the query, using the searchResults data.
        List<StrataMessage> messages = new ArrayList<StrataMessage>();
        // A null message result is possible when the search produced no message section.
        MessageSearchResults messageResults = searchResults.getMessageResults();

        // Mark query incomplete if more to follow.
        boolean moreResultsAvailable = searchResults.isMoreToFollow();
        strataResult.setMoreIncrementalResults(moreResultsAvailable);

        Set<StrataFacetingField> facetingFields = new HashSet<StrataFacetingField>();
        // Without message results the message list is empty and the total is left unset. Faceting
        // fields still come from the query text.
        if (messageResults != null) {
            List<MessageIdTimestamp> messageIds = messageResults.getMsgIds();

            // Use the preview generator to convert from Ids to MessagePreview data
            List<MessagePreview> previews = displayGen.retrieveMessagePreviews(messageIds, piqlQuery, false);

            // Create the object needed to highlight the message text
            LogMessageHighlighter highlighter = new LogMessageHighlighter(piqlQuery);

            // Convert the MessagePreviews into StrataMessages.
            for (MessagePreview msgPreview : previews) {
                LogMessage highlightedMessage = msgPreview.message;
                // Create a new StrataMessage object and copy the message text over.
                StrataMessage strataMessage = new StrataMessage();
                // Null original text is reported as an empty string, so messageText is never null.
                strataMessage.setMessageText(highlightedMessage.getOriginalText() == null ? "" : highlightedMessage
                        .getOriginalText());

                // Create and fill in the StrataMessageId with the MessagePreviewGenerator's messageIdTimestamp
                MessageIdTimestamp msgIdTs = msgPreview.messageIdTimestamp;
                // The bucket id must be a well-formed UUID string. UUID.fromString throws
                // otherwise, and the exception propagates to the caller's catch.
                UUID bucketUuid = UUID.fromString(msgIdTs.getBucketId().getUuid());
                StrataMessageId msgId = new StrataMessageId();
                msgId.setBucketHigh(bucketUuid.getMostSignificantBits());
                msgId.setBucketLow(bucketUuid.getLeastSignificantBits());
                msgId.setSegmentOffset(msgIdTs.getSegOffset());
                msgId.setMessageIndex(msgIdTs.getMsgId());

                strataMessage.setMessageId(msgId);

                // The timestamp should be the same as arrival.
                strataMessage.setMessageTimestamp(msgIdTs.getTimestamp());
                // Arrival timestamp is copied from the message timestamp, so the two are always
                // equal here.
                strataMessage.setArrivalTimestamp(strataMessage.getMessageTimestamp());

                // Copy the message fields and any regex fields.
                List<StrataField> strataFields = strataFieldsFromLogMessageFields(highlightedMessage.getFields());
                // Regex fields are appended after the sorted message fields and are marked as
                // extracted.
                if (highlightedMessage.getRegexFields() != null) {
                    for (MessageField field : highlightedMessage.getRegexFields()) {
                        strataFields.add(strataFieldFromRegexField(field));
                    }
                }
                strataMessage.setFields(strataFields);
                // Create the faceting fields from the StrataFields.
                for (StrataField field : strataFields) {
                    // The faceting fields are collected into a set across all messages before
                    // being merged with the fields referenced by the query.
                    facetingFields.add(strataFacetingFieldFromStrataField(field));
                }

                // Highlight the message, convert the matches to MatchingTerms, then add them to the Strata message.
                strataMessage.setMatchingTerms(strataMatchingTermsFromLogMessage(highlightedMessage, highlighter));
                messages.add(strataMessage);
            }
            strataResult.setTotal(messageResults.getTotalHits());
        }
        strataResult.setMessages(messages);

        // The facetingFields Set currently contains a list of all the fields in the LogMessages, we need to combine it with the fields
        // specified in the query (facetingFieldsFromQuery).
        facetingFields.addAll(facetingFieldsFromQuery(piqlQuery));
        // The final faceting list is ordered by name, so the response order does not depend on
        // hash order.
        List<StrataFacetingField> fieldList = new ArrayList<StrataFacetingField>(facetingFields);
        Collections.sort(fieldList, new Comparator<StrataFacetingField>() {
            @Override
            public int compare(StrataFacetingField f1, StrataFacetingField f2) {
                // Names are compared with String.compareTo, so the order is case-sensitive.
                return f1.getName().compareTo(f2.getName());
            }
        });
        strataResult.setFacetingFields(fieldList);
        return strataResult;
    }

    /**
     * Convert a Map of fields from a LogMessage to a List of StrataFields
     * @param msgFields Fields in an internal message format (such as might come from a search or a preview retrieval)
     * @return StrataFields from the given internal LogMessage fields
     */
    protected List<StrataField> strataFieldsFromLogMessageFields(Map<String, LogField> msgFields) {
        // Set the fields from the data in the LogMessage.
        List<StrataService.StrataField> strataFields = new ArrayList<StrataService.StrataField>();
        // A null field map gives an empty list, not null.
        if (msgFields != null) {
            // Sort the fields into display order.
            List<Pair<String, LogField>> sortedFields = LogSearchResultsFormatter.sortFields(msgFields);
            for (Pair<String, LogField> sortedField : sortedFields) {
                // Skip internal fields other than the log source.
                String fieldName = sortedField.getFirst();
                // Internal fields are dropped, except the log source. Every kept field is reported
                // under its display name.
                if (LogStructUtility.isLogSource(fieldName) || !LogStructUtility.isInternalName(fieldName)) {
                    strataFields.add(strataFieldFromLogField(LogStructUtility.internalNameToDisplayNameAsString(fieldName), sortedField.getSecond()));
                }
            }
        }
        return strataFields;
    }

    /**
     * Convert a LogMessage and a LogMessageHighlighter to a list of
     * StrataMatchingTerms.
     *
     * @param message The LogMessage to get matching terms from
     * @param highlighter The LogMessageHighlighter to apply to the message
     * @return StrataMatchingTerms created from the input args
     */
    protected List<StrataMatchingTerm> strataMatchingTermsFromLogMessage(LogMessage message, LogMessageHighlighter highlighter) {
        List<StrataMatchingTerm> matchingTerms = new ArrayList<StrataMatchingTerm>();
        Collection<List<MessageToken>> terms;
        try {
            // A highlighting failure is logged and gives an empty list of matching terms for this
            // message, instead of failing the whole query result.
            terms = highlighter.locateMatches(message);
        } catch (Exception e) {
            logger.error("Failed to locate matches in message: " + message);
            return matchingTerms;
        }
        for (List<MessageToken> tokens : terms) {
            for (MessageToken token : tokens) {
                matchingTerms.add(strataMatchingTermFromMessageToken(token));
            }
        }
        return matchingTerms;
    }

    /**
     * Convert a MessageToken into a StrataMatchingTerm
     * @param token The token to convert
     * @return The resulting StrataMatchingTerm
     */
    protected StrataMatchingTerm strataMatchingTermFromMessageToken(MessageToken token) {
        StrataMatchingTerm matchingTerm = new StrataMatchingTerm();
        // The offset and value are copied as the highlighter reports them.
        matchingTerm.setStartOffset(token.getStartOffset());
        matchingTerm.setValue(token.getValue());
        return matchingTerm;
    }

    /**
     * Convert a LogField into a StrataField
     * @param fieldName The string name of the field
     * @param field The LogField to convert
     * @return The resulting StrataField
     */
    protected StrataField strataFieldFromLogField(String fieldName, LogField field) {
        StrataField strataField = new StrataField();
        strataField.setName(fieldName);
        strataField.setValue(strataValueFromFieldValue(field.getValue()));
        // Fields parsed from the log message are marked not extracted. Regex fields below are
        // marked extracted.
        strataField.setIsExtracted(false);
        // The start position is widened to long for the Strata field.
        strataField.setStartOffset((long) field.getStartPosition());
        return strataField;
    }

    /**
     * Create a StrataField from a MessageField (from a regex)
     * @param regexField The MessageField from the regular expression output
     * @return the StrataField built from the contents of a MessageField
     */
    protected StrataField strataFieldFromRegexField(MessageField regexField) {
        String fieldName = regexField.getName();
        String fieldVal = regexField.getContent();
        StrataField strataField = new StrataField();
        // The name is kept as the regex field gives it; no display-name conversion is applied.
        strataField.setName(fieldName);
        strataField.setValue(strataValueFromFieldValue(fieldVal));
        strataField.setIsExtracted(true);
        strataField.setStartOffset((long) regexField.getStartPosition());
        return strataField;
    }

    /**
     * Get a StrataValue from the String of a fields value
     * @param fieldVal the string value of the field to convert
     * @return the StrataValue from the given field value
     */
    protected StrataValue strataValueFromFieldValue(String fieldVal) {
        // The raw string is always kept as the value; a numeric value is only added when parsing
        // succeeds and is finite.
        StrataValue sv = new StrataValue();
        StrataType type = StrataType.STRING;
        sv.setValue(fieldVal);
        // Null and empty values stay STRING and are never parsed.
        if (StringUtils.notEmpty(fieldVal)) {
            try {
                /*
                 * A value that parses as a double is treated as numeric, unless it parses to an
                 * infinite or NaN value, which JSON cannot represent; such values stay strings.
                 */

                double doubleVal = Double.parseDouble(fieldVal);

                // Infinite and NaN values stay STRING because JSON cannot represent them.
                if(!Double.isInfinite(doubleVal) && !Double.isNaN(doubleVal)) {
                    type = StrataType.NUMERIC;
                    sv.setNumericValue(doubleVal);
                }

            } catch (NumberFormatException e) {
                // Eat the exception, this just causes the StrataValue to remain a string.
            }
        }
        sv.setType(type);
        return sv;
    }

    /**
     * Create a StrataValue from a SelectResult (for group by queries).
     *
     * @param r the select result to convert
     * @return the StrataValue from the given SelectResult
     */
    protected StrataValue strataValueFromSelectResult(SelectResult r) {
        StrataValue sv = new StrataValue();

        // The int value takes precedence over the float value, which takes precedence over the
        // string value. For example, an int of 5 gives value "5" with numeric value 5.0.
        if (r.isSetIntValue()) {
            sv.setNumericValue((double) r.getIntValue());
            sv.setValue(Long.toString(r.getIntValue()));
            sv.setType(StrataType.NUMERIC);
        }
        else if (r.isSetFloatValue()) {
            sv.setNumericValue(r.getFloatValue());
            sv.setValue(Double.toString(r.getFloatValue()));
            sv.setType(StrataType.NUMERIC);
        }
        else {
            // The assert is checked only when assertions are enabled. Otherwise the string branch
            // is used for any result without a numeric value.
            assert (r.isSetStringValue());

            sv.setValue(r.getStringValue());
            sv.setType(StrataType.STRING);
        }

        return sv;
    }

    /**
     * Get the faceting fields referenced by the query string
     */
    protected Set<StrataFacetingField> facetingFieldsFromQuery(String piqlQuery) {
        Set<StrataFacetingField> strataFacetingFields = new HashSet<StrataFacetingField>();
        // The faceting fields here come from the query text alone, not from any message contents.
        LogSearchParamsHelper paramsHelper =
                    LogSearchParamsBuilderDeprecatedNewPiql.constructFromPiql(piqlQuery, null, false);
        Set<FacetingField> facetingFields = paramsHelper.getFacetingFields();
        for (FacetingField f : facetingFields) {
            strataFacetingFields.add(strataFacetingFieldFromFacetingField(f));
        }
        return strataFacetingFields;
    }

    /**
     * Create a StrataFacetingField object from a StrataField
     */
    private StrataFacetingField strataFacetingFieldFromStrataField(StrataField strataField) {
        StrataFacetingField strataFacetingField = new StrataFacetingField();
        strataFacetingField.setIsExtracted(strataField.getIsExtracted());
        strataFacetingField.setName(strataField.getName());
        // Any non-string value is faceted as a number.
        if (StrataType.STRING != strataField.getValue().getType()) {
            strataFacetingField.setIsNumber(true);
        }
        return strataFacetingField;
    }

    /**
     * Create a StrataFacetingField object from a FacetingField
     */
    protected StrataFacetingField strataFacetingFieldFromFacetingField(FacetingField facetingField)  {
        StrataFacetingField strataFacetingField = new StrataFacetingField();
        strataFacetingField.setIsExtracted(facetingField.getIsExtracted());
        String fieldName = facetingField.getInternalName();
        // Only the log source name is converted to a display name. Other fields keep their
        // internal name.
        if (LogStructUtility.isLogSource(fieldName)) {
            fieldName = LogStructUtility.internalNameToDisplayNameAsString(fieldName);
        }
        strataFacetingField.setName(fieldName);
        // Only fields of type NUMBER are flagged numeric; the flag is otherwise left at its
        // default.
        if (ConstraintFieldType.NUMBER == facetingField.getFieldType()) {
            strataFacetingField.setIsNumber(true);
        }
        return strataFacetingField;
    }

    /**
     * Create a list of lists of Constraint objects from a StrataQueryConstraints object (where the later contains a list
     * of AND'ed lists of OR'ed StrataQueryConstraint objects).
     */
    protected List<List<Constraint>> constraintInfoFromStrataConstraints(StrataQueryConstraints strataConstraints)
            throws com.vmware.vapi.bindings.exception.InvalidRequest {

        // The outer list is AND'ed and each inner list is OR'ed. Null constraints, or a null outer
        // list, give an empty list, meaning no constraints.
        List<List<Constraint>> constraints = new ArrayList<List<Constraint>>();

        if (null != strataConstraints) {
            List<List<StrataQueryConstraint>> strataAndConstraints = strataConstraints.getConstraints();
            if (null != strataAndConstraints) {
                for (List<StrataQueryConstraint> strataOrConstraints : strataAndConstraints) {
                    List<Constraint> orConstraintInfos = new ArrayList<Constraint>();
                    for (StrataQueryConstraint strataOrConstraint : strataOrConstraints) {
                        ConstraintOperator op = null;
                        try {
                            // An unmapped or null operator is turned into InvalidRequest, carrying
                            // the message from the IllegalArgumentException.
                            op = piqlConstraintOperatorFromStrataConstraintOperator(strataOrConstraint.getOperator());
                        } catch (IllegalArgumentException e) {
                            throw new com.vmware.vapi.bindings.exception.InvalidRequest(new Message[]{StrataServiceUtil.message(e
                                .getMessage())});
                        }
                        Constraint ci = new Constraint();
                        // Callers pass display names, and the piql builder receives internal
                        // names.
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

    /**
     * Creates a PIQL function based on the Strata aggregation function request.
     */
    protected PiqlFunction piqlFunctionFromStrataAggregationFunction(StrataAggregationFunction strataAggregation)
            throws com.vmware.vapi.bindings.exception.InvalidRequest {
        PiqlFunction function = null;
        try {
            // The mapping is by enum constant name, so the Strata and PIQL function names must
            // match. A null function or an unknown name throws and falls back to COUNT.
            function = PiqlFunction.valueOf(strataAggregation.name());
        }
        // Set as a count statistic if no aggregation function specified.
        catch (Exception e) {
            function = PiqlFunction.COUNT;
        }
        return function;
    }

    /*
     * Convert the Strata group by fields into internal GroupByFields.
     */
    protected List<GroupByField> groupByFieldsFromStrataGroupByFields(List<StrataService.StrataGroupByField> groupByFields)
            throws com.vmware.vapi.bindings.exception.InvalidRequest {
        
        List<GroupByField> fields = new ArrayList<GroupByField>();
        // A null list means no group-by fields, and an empty list is returned.
        if (groupByFields == null) { return fields; }
        
        for (StrataService.StrataGroupByField strataField : groupByFields) {
            GroupByField field = new GroupByField();
            field.setInternalName(LogStructUtility.displayNameToInternalName(strataField.getFieldName()));

            // Any group-by type other than the two bucket types, including EACH_VALUE, is grouped
            // by each value.
            switch (strataField.getGroupByType()) {
                case FIXED_BUCKET:
                    field.setNumericGroupByType(NumericGroupByType.FIXED_BUCKET);
                break;
                case CUSTOM_BUCKET:
                    field.setNumericGroupByType(NumericGroupByType.CUSTOM_BUCKET);
                break;
                default:
                    field.setNumericGroupByType(NumericGroupByType.EACH_VALUE);
                break;
            }
            
            // The group-by value is copied for every type, including EACH_VALUE.
            field.setNumericGroupByValue(strataField.getGroupByValue());
            fields.add(field);
        }
        return fields;
    }

    /**
     * Get the PIQL ConstraintOperator equivalent to the given StrataQueryConstraintOperator.
     */
    protected ConstraintOperator piqlConstraintOperatorFromStrataConstraintOperator(StrataConstraintOperator op)
            throws IllegalArgumentException {
        // Every supported operator returns from the switch. A null operator, or one without a
        // case, falls through to the exception below.
        if (op != null) {
            switch (op) {
                case EQUALS:
                    return ConstraintOperator.EQUAL;
                case CONTAINS_TOKENS:
                        return ConstraintOperator.CONTAINS;
                case NOT_EQUALS:
                    return ConstraintOperator.NOT_EQUAL;
                case NOT_CONTAINS_TOKENS:
                    return ConstraintOperator.DOES_NOT_CONTAIN;
                case GREATER_THAN:
                    return ConstraintOperator.GREATER_THAN;
                case GREATER_OR_EQUAL:
                    return ConstraintOperator.GREATER_OR_EQUAL;
                case LESS_THAN:
                    return ConstraintOperator.LESS_THAN;
                case LESS_OR_EQUAL:
                    return ConstraintOperator.LESS_OR_EQUAL;
                case MATCHES_REGEX:
                    return ConstraintOperator.MATCH;
                case STARTS_WITH:
                    return ConstraintOperator.STARTS_WITH;
                case NOT_STARTS_WITH:
                    return ConstraintOperator.NOT_STARTS_WITH;
            }
        }
        // Callers rely on this exception type to report InvalidRequest.
        throw new IllegalArgumentException("Invalid operator: " + op);
    }
}
