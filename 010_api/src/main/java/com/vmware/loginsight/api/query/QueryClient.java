package com.vmware.loginsight.api.query;

import com.google.common.collect.Sets;
import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.Errors;
import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.transport.TTransportException;

/**
 * Runs searches and reduces the raw SearchResults to message or aggregation results. Null, partial
 * or empty answers are turned into empty placeholders instead of null.
 */
public interface QueryClient {

    /**
     * A helper class to hold query's result.
     *
     * @param <T> Either {@link MessageSearchResults} or {@link GroupSearchResults}.
     */
    class Result<T> {

        private final T result;

        private final boolean complete;

        private final long duration;

        private final double progress;

        private final Optional<Set<ErrorCode>> errors;

        /**
         * A null error set becomes an empty Optional, so getErrors never returns null.
         */
        public Result(T result, boolean complete, long duration, double progress, Set<ErrorCode> nullableErrors) {
            this.result = result;
            this.complete = complete;
            this.duration = duration;
            this.progress = progress;
            this.errors = Optional.ofNullable(nullableErrors);
        }

        public T getResult() {
            return result;
        }

        public boolean isComplete() {
            return complete;
        }

        public long getDuration() {
            return duration;
        }

        public double getProgress() {
            return progress;
        }

        public Optional<Set<ErrorCode>> getErrors() {
            return errors;
        }
    }

    /**
     * A common piece that handles lifecycle of query launching & cancelling.
     */
    abstract class Base implements QueryClient {

        /**
         * Sent on every request as the caller's version.
         */
        protected static final String VERSION = Version.getDefaultInstance().version();

        protected static final ClientInfo DEFAULT_CLIENT_INFO = new ClientInfo(ClientOrigin.API_QUERY);
        /**
         * Five minutes, i.e. 300000 ms.
         */
        protected static final int DEFAULT_FALLBACK_CLIENT_TIMEOUT_MILLIS =
                (int) TimeUnit.MINUTES.toMillis(5);

        protected ClientInfo clientInfo;

        protected int priority;

        /**
         * Passed to ThriftUtils.deriveClientTimeoutMillis along with the server timeout to get the
         * RPC timeout.
         */
        protected int fallbackClientTimeoutMillis;

        public Base() {
            this(DEFAULT_CLIENT_INFO);
        }

        public Base(ClientInfo clientInfo) {
            this(clientInfo, 0, DEFAULT_FALLBACK_CLIENT_TIMEOUT_MILLIS);
        }

        public Base(ClientInfo clientInfo, int priority) {
            this(clientInfo, priority, DEFAULT_FALLBACK_CLIENT_TIMEOUT_MILLIS);
        }

        public Base(ClientInfo clientInfo, int priority, int fallbackClientTimeoutMillis) {
            this.clientInfo = clientInfo;
            this.priority = priority;
            this.fallbackClientTimeoutMillis = fallbackClientTimeoutMillis;
        }
        
        @Override
        public MessageSearchResults queryEvents(String query, List<FieldConstraint> extractedFields, int resultsFrom, int resultsTo, long serverTimeoutMillis)
                throws Exception {
            return queryEventsComplete(query, extractedFields, resultsFrom, resultsTo, serverTimeoutMillis).getResult();
        }
        
        @Override
        public Result<MessageSearchResults> queryEventsComplete(String query, List<FieldConstraint> nullableExtractedFields, int resultsFrom, int resultsTo, long serverTimeoutMillis)
                throws Exception {
            SearchResults results = search(query, nullableExtractedFields, resultsFrom, resultsTo, serverTimeoutMillis);
            
            // Complete only if results arrived, nothing more is to follow, and no error entries
            // are present. Non-critical errors therefore still mark the result incomplete.
            boolean complete = results != null && !results.isMoreToFollow() &&
                    (!results.isSetErrors() || results.getErrors().getErrorsSize() == 0);
            
            // Falls back to the shared EMPTY_MESSAGE when there are no results or no message ids,
            // so callers never see null.
            MessageSearchResults events = results != null && 
                    results.isSetMessageResults() && 
                    results.getMessageResults().getMsgIds() != null ? results.getMessageResults() : EMPTY_MESSAGE; 
            
            // -1 marks a launch that produced no results.
            long duration = results == null ? -1 : results.getTimeTakenMillis();
            
            double progress = results != null && results.getProgress() != null ? results.getProgress().getPercentage() : 0.0;
            
            // Null when there are no results, and also when the results carry no error entries.
            Set<ErrorCode> errors = results == null ? null : extractErrorCodes(results.getErrors());
            
            return new Result<>(events, complete, duration, progress, errors);
        }
        
        @Override
        public GroupSearchResults queryAggregationFunctions(String query, List<FieldConstraint> nullableExtractedFields, int resultsFrom, int resultsTo, long serverTimeoutMillis)
                throws Exception {
            return queryAggregationFunctionsComplete(query, nullableExtractedFields, resultsFrom, resultsTo, serverTimeoutMillis).getResult();
        }
        
        @Override
        public Result<GroupSearchResults> queryAggregationFunctionsComplete(String query, List<FieldConstraint> nullableExtractedFields, int resultsFrom, int resultsTo, long serverTimeoutMillis)
                throws Exception {
            SearchResults results = search(query, nullableExtractedFields, resultsFrom, resultsTo, serverTimeoutMillis);
            
            boolean complete = results != null && !results.isMoreToFollow() &&
                    (!results.isSetErrors() || results.getErrors().getErrorsSize() == 0);
            
            // Any missing part, or zero total groups, yields EMPTY_AGGREGATION instead of partial
            // group data.
            GroupSearchResults groups = results != null && 
                    results.isSetGroupResults() && 
                    results.getGroupResults().getTotalGroups() > 0 &&
                    results.getGroupResults().isSetSelectFields() &&
                    results.getGroupResults().isSetGroupSelectResults() &&
                    results.getGroupResults().isSetGroupByFields() &&
                    results.getGroupResults().isSetGroupByValues() ? results.getGroupResults() : EMPTY_AGGREGATION; 
            
            long duration = results == null ? -1 : results.getTimeTakenMillis();
            
            double progress = results != null && results.getProgress() != null ? results.getProgress().getPercentage() : 0.0;
            
            Set<ErrorCode> errors = results == null ? null : extractErrorCodes(results.getErrors());
            
            return new Result<>(groups, complete, duration, progress, errors);
        }
        
        /**
         * Launches a query and cancels it on the backend once results are received.
         *
         * @param query              query string to launch
         * @param nullableExtractedFields optional fields to extract
         * @param resultsFrom             index of the first result
         * @param resultsTo               index of the last result
         * @param serverTimeoutMillis     timeout for the search itself
         * @return search results, or null if the launch failed
         * @throws Exception if cancelling fails, or a {@link QueryException} if the results carry a critical error
         */
        private SearchResults search(String query, List<FieldConstraint> nullableExtractedFields, 
                int resultsFrom, int resultsTo, long serverTimeoutMillis)
                throws Exception {
            // OK. Launch the query.

            SearchResults results = null;
            // Launch failures are swallowed, and the method returns null. Callers then report an
            // empty, incomplete result with duration -1. Transport exceptions are not logged.
            try {
                int clientTimeoutMillis = ThriftUtils.deriveClientTimeoutMillis(serverTimeoutMillis, fallbackClientTimeoutMillis);
                results = launch(query, nullableExtractedFields, resultsFrom, resultsTo, serverTimeoutMillis,
                        clientTimeoutMillis);
            } catch (Exception e) {
                if (!(e instanceof TTransportException)) {
                    logger.warn("Exception while launching the query " + query + ": " + e.getMessage(), e);
                }
            } finally {
                // Once results are in, the backend query is cancelled to release it. If launch
                // failed there is nothing to cancel, and an exception from cancel propagates to
                // the caller.
                if (results != null) {
                    // don't need backends further.
                    cancel(determineCancelToken(results));
                }
            }
            // OK. Any errors while launching query?
            if (results != null && results.isSetErrors()) {
                Errors errors = results.getErrors();
                logger.info("Errors while executing query " + query + ": " + errors);
                // The first critical code throws a QueryException carrying all error codes.
                // Non-critical codes are only logged, and their results are returned.
                for (Integer errorCode : errors.getErrors().keySet()) {
                    ErrorCode code = ErrorCode.fromInt(errorCode);
                    if (code.isCritical()) {
                        logger.warn("Critical errors while executing query " + query + ": " + code);
                        throw new QueryException(errors);
                    }
                }
            }
            return results;
        }

        /**
         * Low-level launch of a query. Must be implemented by subclass.
         *
         * @param query              query string to launch
         * @param nullableExtractedFields optional fields to extract
         * @param resultsFrom             index of the first result
         * @param resultsTo               index of the last result
         * @param serverTimeoutMillis timeout for the search itself
         * @param rpcTimeoutMillis    timeout for the RPC call
         * @return search results
         * @throws Exception in case of any problems
         */
        protected abstract SearchResults launch(String query, List<FieldConstraint> nullableExtractedFields,
                int resultsFrom, int resultsTo, long serverTimeoutMillis, int rpcTimeoutMillis)
                throws Exception;

        /**
         * Low-level cancel of a query. Must be implemented by subclass.
         * @param token token identifying the query to cancel
         * @throws Exception in case of any problems
         */
        protected abstract void cancel(String token) throws Exception;

        /**
         * If the routing token is empty or missing, the request token is used, since the search
         * was launched with it.
         */
        private String determineCancelToken(SearchResults results) {
            // Prefer the routing token when it is set, otherwise fall back to the request token.
            String routingToken = results.getRoutingToken();
            String requestToken = results.getRequestToken();
            return StringUtils.notEmpty(routingToken) ? routingToken : requestToken;
        }

        private static Logger logger = CustomLogger.getLogger(Base.class);

        /**
         * A single shared instance is handed to every caller, so it must not be modified.
         */
        public static final MessageSearchResults EMPTY_MESSAGE;
        static {
            EMPTY_MESSAGE = new MessageSearchResults().setMsgIds(Arrays.asList()); 
                    
        }
        
        public static final GroupSearchResults EMPTY_AGGREGATION;
        static {
            // Every list is set, so the placeholder has the same shape as a populated result.
            EMPTY_AGGREGATION = new GroupSearchResults()
                    .setTotalGroups(0)
                    .setGroupByFields(Arrays.asList())
                    .setGroupByValues(Arrays.asList())
                    .setSelectFields(Arrays.asList())
                    .setGroupSelectResults(Arrays.asList());
        }
    }
    
    class QueryException extends Exception {

        private static final long serialVersionUID = 1L;

        private final Set<ErrorCode> errorCodes;

        /**
         * Codes are copied into a new set. An Errors value with no entries gives an empty TinySet,
         * never null.
         */
        public QueryException(Errors errors) {
            Set<ErrorCode> errorCodes = extractErrorCodes(errors);
            this.errorCodes = errorCodes == null ? new TinySet<>() : Sets.newHashSet(errorCodes);
        }

        public Set<ErrorCode> getErrorCodes() {
            return errorCodes;
        }
    }

    /**
     * Returns null, not an empty set, for null or empty errors. Repeated codes collapse into one.
     */
    static Set<ErrorCode> extractErrorCodes(Errors errors) {
        Set<ErrorCode> errs = null;
        if (errors != null && errors.getErrors() != null && !errors.getErrors().isEmpty()) {
            errs = errors.getErrors().keySet().stream().map(ErrorCode::fromInt).collect(Collectors.toSet());
        }
        return errs;
    }

    /**
     * Low level method to query messages.
     *
     * @param query        
     *     query string to launch
     * @param resultsFrom           
     *     index of the first result
     * @param resultsTo             
     *     index of the last result
     * @param serverTimeoutMillis
     *     timeout for the search itself
     * @return
     *     message query results
     * @throws Exception
     *     in case of any problems.
     */
    default MessageSearchResults queryEvents(String query, int resultsFrom, int resultsTo, long serverTimeoutMillis)
            throws Exception {
        // These shorter overloads pass null extracted fields, which leaves the field list unset on
        // the request.
        return queryEvents(query, null, resultsFrom, resultsTo, serverTimeoutMillis);
    }
    
    /**
     * Low level method to query messages.
     *
     * @param query        
     *     query string to launch
     * @param nullableExtractedFields
     *     optional fields to extract
     * @param resultsFrom           
     *     index of the first result
     * @param resultsTo             
     *     index of the last result
     * @param serverTimeoutMillis
     *     timeout for the search itself
     * @return
     *     message query results
     * @throws Exception
     *     in case of any problems.
     */
    MessageSearchResults queryEvents(String query, List<FieldConstraint> nullableExtractedFields,
            int resultsFrom, int resultsTo,
            long serverTimeoutMillis) throws Exception;

    default Result<MessageSearchResults> queryEventsComplete(String query, int resultsFrom, int resultsTo,
            long serverTimeoutMillis) throws Exception {
        return queryEventsComplete(query, null, resultsFrom, resultsTo, serverTimeoutMillis);
    }
    
    /**
     * Queries messages and returns them with completion status, duration, progress and errors.
     *
     * @param query        
     *     query string to launch
     * @param nullableExtractedFields
     *     optional fields to extract
     * @param resultsFrom           
     *     index of the first result
     * @param resultsTo             
     *     index of the last result
     * @param serverTimeoutMillis
     *     timeout for the search itself
     * @return result of a query.
     *     
     * @throws Exception
     *     in case of any problems.
     */
    Result<MessageSearchResults> queryEventsComplete(String query, List<FieldConstraint> nullableExtractedFields, int resultsFrom, int resultsTo,
            long serverTimeoutMillis) throws Exception;
    
    default GroupSearchResults queryAggregationFunctions(String query, int resultsFrom, int resultsTo, long serverTimeoutMillis)
            throws Exception {
        return queryAggregationFunctions(query, null, resultsFrom, resultsTo, serverTimeoutMillis);
    }
    
    /**
     * Low level method to query aggregation functions.
     *
     * @param query        
     *     query string to launch
     * @param nullableExtractedFields
     *     optional fields to extract
     * @param resultsFrom           
     *     index of the first result
     * @param resultsTo             
     *     index of the last result
     * @param serverTimeoutMillis
     *     timeout for the search itself
     * @return
     *     aggregation query results.
     * @throws Exception
     *     in case of any problems.
     */
    GroupSearchResults queryAggregationFunctions(String query, List<FieldConstraint> nullableExtractedFields, int resultsFrom, int resultsTo,
            long serverTimeoutMillis) throws Exception;
    
    default Result<GroupSearchResults> queryAggregationFunctionsComplete(String query, int resultsFrom, int resultsTo,
            long serverTimeoutMillis) throws Exception {
        return queryAggregationFunctionsComplete(query, null, resultsFrom, resultsTo, serverTimeoutMillis);
    }

    /**
     * Queries aggregation functions and returns them with completion status, duration, progress and errors.
     *
     * @param query        
     *     query string to launch
     * @param nullableExtractedFields
     *     optional fields to extract
     * @param resultsFrom           
     *     index of the first result
     * @param resultsTo             
     *     index of the last result
     * @param serverTimeoutMillis
     *     timeout for the search itself
     * @return result of a query.
     *     
     * @throws Exception
     *     in case of any problems.
     */
    Result<GroupSearchResults> queryAggregationFunctionsComplete(String query, List<FieldConstraint> nullableExtractedFields, int resultsFrom, int resultsTo,
            long serverTimeoutMillis) throws Exception;


    /**
     * @return remote time range information.
     * @param timeoutMillis timeout for the RPC call
     * @throws Exception in case of any problems
     */
    TimeRange getTimeRange(int timeoutMillis) throws Exception;
}
