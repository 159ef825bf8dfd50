/*
 * Serves the simple-query event API. Each entry point rejects a missing user or a disabled query
 * setting, turns the request into a PIQL query, runs it through a GlobalQueryClient and wraps the
 * outcome in a Play Result through the subclass's ok. The POST path builds the query from a JSON
 * body with SimplifiedQueryBuilder and picks a plain or an aggregated search itself. The GET paths
 * go through queryGeneric, which drives an Executor through prefix match, request creation,
 * execution and transformation, in that order. Work runs inside CompletableFuture.supplyAsync;
 * failures become ApiProvidersException with an HTTP code, wrapped in CompletionException, and a
 * query that reaches the timed block logs its user, completeness, success and duration.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.analytics.ErrorCode;
import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.api.piql.PiqlException;
import com.vmware.loginsight.api.piql.SimplifiedQueryBuilder;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.events.APIConstants;
import com.vmware.loginsight.api.query.GlobalQueryClient;
import com.vmware.loginsight.api.query.QueryClient;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.daemon.shared.APIServiceController;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.web.piql.SimplifiedQuery;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

import play.mvc.Http;
import play.mvc.Result;

/**
 * Subclasses supply only ok, which turns a built response object into the HTTP result; the query
 * flows, parsing and client setup are shared here.
 */
public abstract class SimpleQueryProvider {

    /**
     * Read by dispatch, which tests only for EVENTS, so any other value takes the aggregated path.
     */
    public enum Noun {
        EVENTS,
        AGGREGATED_EVENTS
    }

    /**
     * Every success path of queryEventsPost and queryGeneric returns through this call, on the
     * async worker thread.
     */
    public abstract Result ok(Object response);

    public CompletableFuture<Result> queryEventsPost(RBACUser user, SimplifiedQuery requestJson, Http.Request request) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Checked first because later steps, including the finally log and
                // User.fromRBACUser, dereference user.
                if (user == null) {
                    logger.warn("Missing user");
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED, "missing_user");
                }
                ApiServerConfig config = getAPIServerConfig();
                if (!config.isQueryEnabled()) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED, "disabled");
                }
                // start is taken before the view parameter is parsed, so the logged duration
                // includes parsing. A parse failure, however, throws before the timed try below
                // and logs no completion line.
                long start = System.nanoTime();
                boolean success = true;
                boolean complete = false;
                Request.ViewType viewType = Request.ViewType.DEFAULT;
                try {
                    String url = request.uri();
                    URI uri = new URI(url);
                    // A malformed query string throws IllegalArgumentException here. That
                    // exception is handled together with URISyntaxException below.
                    List<Pair<String, String>> query = queryParseQuery(uri.getRawQuery());
                    for (Pair<String, String> pair : query) {
                        String key = pair.getFirst();
                        String value = pair.getSecond();
                        // Keys match case-insensitively and the value is upper-cased, so
                        // view=simple selects SIMPLE; if view repeats, the last valid value wins.
                        if(key.equalsIgnoreCase("view")) {
                            try {
                                Request.ViewType vt = Request.ViewType.valueOf(value.toUpperCase());
                                viewType = vt;
                            }
                            catch (IllegalArgumentException e) {
                                // unknown view type keeps the default
                            }
                        }
                    }
                }
                catch (URISyntaxException | IllegalArgumentException e) {
                    // A bad URI and a malformed parameter both answer 400 with the parser's
                    // message.
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, e.getMessage());
                }
                try {
                    // The builder is filled from the JSON body; resultsFrom and resultsTo are also
                    // passed on their own to the query calls below.
                    final SimplifiedQueryBuilder queryBuilder = new SimplifiedQueryBuilder(User.fromRBACUser(user))
                        .setConstraints(requestJson.getConstraints())
                        .setAggregations(requestJson.getAggregations())
                        .setGroups(requestJson.getGroups())
                        .setOrder(requestJson.getOrder())
                        .setResultsFrom(requestJson.getResultsFrom())
                        .setResultsTo(requestJson.getResultsTo());


                    QueryClient queryClient = getQueryClient(user, request.remoteAddress());
                    String piql = queryBuilder.getPiql();
                    // Without aggregation plus grouping the PIQL runs as an event search;
                    // otherwise it runs as a group search with a timestamp bin width.
                    if (!queryBuilder.isAggregationAndGrouping()) {

                        QueryClient.Result<MessageSearchResults> result = queryClient.queryEventsComplete(
                                piql,
                                requestJson.getResultsFrom(),
                                requestJson.getResultsTo(),
                                requestJson.getTimeout()
                        );

                        // Recorded before ok is called, so the finally log reports completeness
                        // even if building the response fails.
                        complete = result.isComplete();
                        return viewType == Request.ViewType.SIMPLE ? ok(new SimpleEventsResponse(result)) : ok(new EventsResponse(result));
                    }
                    else {
                        QueryClient.Result<GroupSearchResults> result = queryClient.queryAggregationFunctionsComplete(
                            piql,
                            requestJson.getResultsFrom(),
                            requestJson.getResultsTo(),
                            requestJson.getTimeout());
                        complete = result.isComplete();
                        // Uses APIConstants.DEFAULT_TIMESTAMP_BIN_WIDTH when the builder has no
                        // bin width.
                        long timestampBinWidth = (queryBuilder.getTimestampBinWidth() != null ? queryBuilder.getTimestampBinWidth().longValue() : APIConstants.DEFAULT_TIMESTAMP_BIN_WIDTH);
                        if (viewType == Request.ViewType.SIMPLE) {
                            // Only the simple view rewrites the returned select and group-by field
                            // names through the builder, and it does so before the response object
                            // reads them.
                            queryBuilder.fixSelectFieldNames(result.getResult().selectFields);
                            queryBuilder.fixGroupByFieldsNames(result.getResult().groupByFields);
                            return ok(new SimpleAggregatedResponse(timestampBinWidth, result));
                        }
                        else {
                            return ok(new AggregatedEventsResponse(timestampBinWidth, result));
                        }
                    }
                }
                catch (PiqlException e) {
                    // Query-language errors from the builder answer 400; the catch-all below turns
                    // anything else into 500.
                    success = false;
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, e.getMessage());
                }
                catch (Exception e) {
                    success = false;
                    logger.warn("Internal error for query", e);
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
                }
                finally {
                    // Runs on success and failure alike; System.nanoTime is used, so the duration
                    // is not affected by wall-clock changes.
                    long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                    String u = user.getUserName();
                    String uid = user.getId().toString();
                    logger.info("Query  complete: user: " + u + " [" + uid + "]; complete: " + complete + "; success: " + success + "; duration: " + duration + " msec");
                }
            } catch (Exception e) {
                // The ApiProvidersException stays as the cause, so a caller of the future can read
                // its HTTP code through getCause.
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Any noun other than EVENTS, null included, is served as aggregated events.
     */
    public CompletableFuture<Result> dispatch(Noun noun, RBACUser user, Http.Request request) {
        return noun == Noun.EVENTS ?
                queryEvents(user, request) :
                queryAggregatedEvents(user, request);
    }

    /**
     * Plugs the raw-event steps into queryGeneric.
     */
    protected CompletableFuture<Result> queryEvents(RBACUser user, Http.Request request) {
        return queryGeneric(user, request, new Executor<EventsRequest, MessageSearchResults>() {

            @Override
            public String getPathPrefix() {
                // Regex that must match from the very start of the raw path; for
                // /api/v1/events/text/CONTAINS%20error it leaves the segments text and CONTAINS
                // error for EventsRequest.
                return "/api/v[0-9]+/events";
            }

            @Override
            public EventsRequest createRequest(List<String> path, List<Pair<String, String>> query, ApiServerConfig config) throws Exception {
                return new EventsRequest(path, query, config);
            }

            @Override
            public QueryClient.Result<MessageSearchResults> execute(QueryClient queryClient, EventsRequest request) throws Exception {
                // Content-pack fields for the request's namespaces go along with the PIQL; results
                // run from 1 to the request's limit.
                List<FieldConstraint> fieldConstraints = FieldCache.getInstance().getContentPackFields(request.getContentPackNamespaces());
                return queryClient.queryEventsComplete(
                        request.getPIQL(),
                        fieldConstraints,
                        1,
                        request.getLimit(),
                        request.getTimeout()
                );
            }

            @Override
            public Response transform(EventsRequest request, QueryClient.Result<MessageSearchResults> intermediate) throws Exception {
                // The SIMPLE view gets the flattened response, any other view the full one.
                return request.getViewType() == Request.ViewType.SIMPLE ? new SimpleEventsResponse(intermediate) : new EventsResponse(intermediate);
            }
        });
    }

    /**
     * Same pipeline as queryEvents but runs an aggregation search, and its responses are built
     * from both the request and the result.
     */
    private CompletableFuture<Result> queryAggregatedEvents(RBACUser user, Http.Request request) {

        return queryGeneric(user, request, new Executor<AggregatedEventsRequest, GroupSearchResults>() {
            @Override
            public String getPathPrefix() {
                // A path such as /api/v1/events fails this prefix and is rejected with 400.
                return "/api/v[0-9]+/aggregated-events";
            }

            @Override
            public AggregatedEventsRequest createRequest(List<String> path, List<Pair<String, String>> query, ApiServerConfig config) throws Exception {
                return new AggregatedEventsRequest(path, query, config);
            }

            @Override
            public QueryClient.Result<GroupSearchResults> execute(QueryClient queryClient, AggregatedEventsRequest request) throws Exception {

                List<FieldConstraint> fieldConstraints = FieldCache.getInstance().getContentPackFields(request.getContentPackNamespaces());
                return queryClient.queryAggregationFunctionsComplete(
                        request.getPIQL(),
                        fieldConstraints,
                        1,
                        request.getLimit(),
                        request.getTimeout()
                );
            }

            @Override
            public Response transform(AggregatedEventsRequest request, QueryClient.Result<GroupSearchResults> intermediate) throws Exception {
                return request.getViewType() == Request.ViewType.SIMPLE ?
                        new SimpleAggregatedResponse(request, intermediate) :
                        new AggregatedEventsResponse(request, intermediate);
            }
        });
    }

    <Req extends Request, ResultType> CompletableFuture<Result> queryGeneric(RBACUser user, Http.Request request, Executor<Req, ResultType> executor) {
        // remoteAddress is read on the calling thread, before the async hop; the lambda captures
        // user, request and executor.
        String userHost = request.remoteAddress();
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (user == null) {
                    logger.warn("Missing user");
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED, "missing_user");
                }
                ApiServerConfig config = getAPIServerConfig();
                if (!config.isQueryEnabled()) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED, "disabled");
                }
                String url = request.uri();
                long start = System.nanoTime();
                boolean success = true;
                boolean complete = false;
                try {
                    URI uri = new URI(url);
                    // The path and the query string are parsed before createRequest runs; both
                    // parsers throw IllegalArgumentException on bad input, which answers 400
                    // below.
                    Req createRequest = executor.createRequest(
                            queryParsePath(uri.getRawPath(), executor.getPathPrefix()),
                            queryParseQuery(uri.getRawQuery()),
                            config);

                    logger.info("Launching query " + url);
                    // A new query client is built per request with this user, host and the
                    // configured priority.
                    QueryClient.Result<ResultType> result = executor.execute(getQueryClient(user, userHost), createRequest);
                    complete = result.isComplete();
                    return ok(executor.transform(createRequest, result));
                } catch (QueryClient.QueryException e) {
                    // An INVALID_LICENSE code among the query errors answers 401, any other set
                    // answers 500, and the codes joined with ", " become the message.
                    success = false;
                    Set<ErrorCode> codes = e.getErrorCodes();
                    ApiProvidersException.HttpResponseCode responseCode =
                            codes.contains(ErrorCode.INVALID_LICENSE) ?
                                    ApiProvidersException.HttpResponseCode.UNAUTHORIZED :
                                    ApiProvidersException.HttpResponseCode.INTERNAL_ERROR;
                    logger.warn("Critical errors for " + url + ": " + codes, e);
                    throw new ApiProvidersException(responseCode, StringUtils.join(codes, ", "));
                }
                catch (IllegalArgumentException e) {
                    // Covers decoding and parameter errors, plus any IllegalArgumentException from
                    // createRequest or execute.
                    success = false;
                    logger.info("Rejecting invalid request " + url, e);
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, e.getMessage());
                }
                catch (ApiProvidersException e) {
                    // Rethrown unchanged so that a code chosen earlier is not replaced by the
                    // generic 500 branch; this catch has to stay before catch Exception.
                    success = false;
                    throw e;
                }
                catch (Exception e) {
                    // Anything else, a URISyntaxException from new URI included, answers 500 with
                    // the exception class name followed by ": " and its message when there is one.
                    success = false;
                    logger.warn("Internal error for " + url, e);
                    String msg = e.getClass().getName();
                    if (e.getMessage() != null) {
                        msg += ": " + e.getMessage();
                    }
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, msg);
                }
                finally {
                    // The same completion line as the POST path, with the request URL added.
                    long duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                    String u = user.getUserName();
                    String uid = user.getId().toString();
                    logger.info("Query " + url + " complete: user: " + u + " [" + uid + "]; complete: " + complete + "; success: " + success + "; duration: " + duration + " msec");
                }
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Shared by both query flows and the anonymous executors.
     */
    static final Logger logger = CustomLogger.getLogger(SimpleQueryProvider.class);

    /**
     * Tags the query with the API_QUERY origin, the user name and host, and the priority from the
     * current server config; each call builds a new GlobalQueryClient.
     */
    public QueryClient getQueryClient(RBACUser user, String userHost) {
        ClientInfo clientInfo = new ClientInfo()
                .setOrigin(ClientOrigin.API_QUERY)
                .setUserName(user.getUserName())
                .setUserHost(userHost);
        int priority = getAPIServerConfig().getQueryPriority().getPriority();
        return new GlobalQueryClient(user, clientInfo, priority);
    }

    /**
     * An empty path, or one that is only the prefix such as /api/v1/events or /api/v1/events/,
     * yields an empty list.
     */
    public List<String> queryParsePath(String path, String apiPrefix) throws IllegalArgumentException {
        List<String> result = new ArrayList<>();
        if (!StringUtils.empty(path)) {
            Pattern pattern = Pattern.compile(apiPrefix);
            Matcher matcher = pattern.matcher(path);
            boolean foundMatch = matcher.find();
            // find returns the leftmost match, so requiring start 0 means the prefix must open the
            // path; /x/api/v1/events throws IllegalArgumentException carrying the path.
            if (!foundMatch || matcher.start() != 0){
                throw new IllegalArgumentException(path);
            }

            path = path.substring(matcher.end());

            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            if (!StringUtils.empty(path)) {
                // Segments are split before decoding, so an encoded %2F stays inside its segment;
                // split drops trailing empty segments but keeps inner ones, so a//b gives a, an
                // empty string, b.
                String[] array = path.split("/");
                for (String text : array) {
                    result.add(urlDecode(text));
                }
            }
        }
        return result;
    }

    /**
     * Pairs keep their order and duplicate keys are all kept; an empty query returns an immutable
     * empty list.
     */
    public List<Pair<String, String>> queryParseQuery(String query) throws IllegalArgumentException {
        if (StringUtils.empty(query)) {
            return Collections.emptyList();
        }
        String[] array = query.split("&");
        List<Pair<String, String>> result = new ArrayList<>(array.length);
        for (String param : array) {
            String[] kv = param.split("=");
            // Exactly one = is needed: a=b passes, while a, a=b=c and a= throw, the last because
            // split drops the trailing empty part; =b passes with an empty key.
            if (kv.length != 2) {
                throw new IllegalArgumentException(param);
            }
            // Decoding comes after splitting, so %26 and %3D inside a key or value survive as &
            // and =.
            result.add(new Pair<>(urlDecode(kv[0]), urlDecode(kv[1])));
        }
        return result;
    }

    private String urlDecode(String s) {
        try {
            // URLDecoder also turns + into a space and throws IllegalArgumentException on a bad %
            // escape, which both callers answer with 400.
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException ignored) {
            // The Java platform must support UTF-8, so this only converts the checked exception.
            throw new IllegalArgumentException(s);
        }
    }

    public ApiServerConfig getAPIServerConfig() {
        // Looked up again on each call; nothing here caches the config.
        return APIServiceController.getServiceInstance().getServerConfig();
    }


    /**
     * queryGeneric calls these in order: getPathPrefix to strip the path, createRequest, execute
     * with a new query client, then transform, whose Response goes to ok.
     */
    protected interface Executor<Req extends Request, ResultType> {
        String getPathPrefix();
        Req createRequest(List<String> pathSegments, List<Pair<String, String>> query, ApiServerConfig serverConfig) throws Exception;
        QueryClient.Result<ResultType> execute(QueryClient queryClient, Req request) throws Exception;
        Response transform(Req request, QueryClient.Result<ResultType> intermediateResult) throws Exception;
    }

}
