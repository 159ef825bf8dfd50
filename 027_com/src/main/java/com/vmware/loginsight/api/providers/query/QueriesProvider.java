/*
 * Serves the query and compare APIs by validating request objects, then running searches and
 * follow-up fetches against the log search master over Thrift on a fixed thread pool. Failures
 * inside that async work come back as a CompletionException wrapping an ApiProvidersException. A
 * compare runs two searches and joins their routing tokens into one combined token. It caches the
 * comparison params under that token and compares the two sides' group results. While either side
 * has more to follow, a side that has finished is cached under its own routing token, so
 * getMoreCompareResults reuses it instead of asking the master again. When both sides finish, the
 * cache entries are invalidated, and all callers share the single instance returned by
 * getInstance.
 */
package com.vmware.loginsight.api.providers.query;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.vmware.loginsight.analytics.Errors;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterGetTimeRangeRequest;
import com.vmware.loginsight.analytics.MasterListQueriesRequest;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.Progress;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.errors.query.QueryError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ErrorBody.ErrorCode;
import com.vmware.loginsight.api.providers.query.QueryApiRequest.CompareRequest;
import com.vmware.loginsight.api.providers.query.QueryApiRequest.ComparisonParams;
import com.vmware.loginsight.api.providers.query.QueryApiRequest.MoreCompareResultsRequest;
import com.vmware.loginsight.api.providers.query.QueryApiRequest.MoreResultsRequest;
import com.vmware.loginsight.api.providers.query.QueryApiRequest.SearchRequest;
import com.vmware.loginsight.api.providers.query.QueryApiResponse.QueryStatusResponse;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.CompareQueryOrderBy;
import com.vmware.loginsight.commons.enums.SortOrder;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.compare.Compare;
import com.vmware.loginsight.compare.util.CompareException;
import com.vmware.loginsight.compare.util.CompareResults;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.web.search.ExtractedFieldUtil;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Handles the requests for Queries API and Compare API.
 */
public class QueriesProvider {
   /**
    * Static so the nested CacheSizeExceededListener can log through it as well.
    */
   private final static Logger logger = CustomLogger.getLogger(QueriesProvider.class);

   /**
    * Fallback client timeout passed to the Thrift timeout derivation.
    */
   private final static int RPC_TIMEOUT_FALLBACK = (int)TimeUnit.MINUTES.toMillis(2);

   /**
    * Serves two purposes: it is subtracted from the client's timeout to give the server timeout,
    * and it is the floor for that result. A 30000 ms request gives 29500 ms, while a 700 ms
    * request gives 200 ms, which is raised to 500 ms.
    */
   private static final long MIN_TIMEOUT_MILLIS = 500;

   /**
    * Compare caches hold not more than the specified count of entries.
    * If the cache size is over the limit, entries are evicted.
    */
   private final static long COMPARE_CACHE_MAXMIMUM_SIZE = 10000;
   /**
    * Sets automatic cleanup configuration for Compare caches.
    * Records which are not accessed for the specified time will be removed.
    */
   private final static long COMPARE_REQUEST_EXPIRATION = TimeUnit.MINUTES.toMillis(60);

   /**
    * One empty request object is reused for every listQueries call, so the master receives no
    * per-user filter from this class.
    */
   private final static MasterListQueriesRequest GLOBAL_LIST_QUERIES_REQ = new MasterListQueriesRequest();

   /**
    * Each submitted task blocks on a Thrift call. At most one task per available processor runs at
    * a time, and the rest wait in the pool's queue.
    */
   private final ExecutorService threadPool;

   /**
    * Set up in the constructor to read and write fields directly and to skip null values.
    */
   private final ObjectMapper jsonMapper = new ObjectMapper();

   /**
    * Created lazily by getInstance, which holds the class lock while checking and assigning it.
    */
   private static QueriesProvider instance = null;

   /**
    * Keyed by one compare side's own routing token. It holds that side's final SearchResults while
    * the other side is still running.
    */
   private final Cache<String, SearchResults> finishedCompareSubQueriesCache;

   /**
    * Keyed by the combined compare routing token. It keeps the ordering, paging and range settings
    * so that follow-up calls compare with the same settings.
    */
   private final Cache<String, ComparisonParams> comparisonParamsCache;

   /**
    * Synchronized, so concurrent first calls still create only one instance.
    */
   public synchronized static QueriesProvider getInstance() {
      if (instance == null) {
         instance = new QueriesProvider();
      }
      return instance;
   }

   /**
    * Protected; callers outside subclasses obtain the shared object through getInstance.
    */
   protected QueriesProvider() {
      // Getters, setters and creators are hidden from Jackson, so only fields take part in
      // mapping.
      jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      jsonMapper.setVisibilityChecker(
      jsonMapper.getSerializationConfig().getDefaultVisibilityChecker()
          .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
          .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
          .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
          .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
          .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)
      );


      // Extra JSON properties that match no field are ignored on read instead of failing.
      jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
          false);

      int defaultParallelism = Runtime.getRuntime().availableProcessors();

      // Threads are named through NamedThreadFactory with the given prefix.
      threadPool = Executors.newFixedThreadPool(defaultParallelism, new NamedThreadFactory("QueriesApi"));

      // Both caches use the same bounds: 10000 entries, and removal after 60 minutes without
      // access. Evictions go to the listener, which logs only size and expiry removals.
      finishedCompareSubQueriesCache = Caffeine.newBuilder()
          .maximumSize(COMPARE_CACHE_MAXMIMUM_SIZE)
          .expireAfterAccess(COMPARE_REQUEST_EXPIRATION, TimeUnit.MILLISECONDS)
          .removalListener(new CacheSizeExceededListener())
          .build();

      comparisonParamsCache = Caffeine.newBuilder()
          .maximumSize(COMPARE_CACHE_MAXMIMUM_SIZE)
          .expireAfterAccess(COMPARE_REQUEST_EXPIRATION, TimeUnit.MILLISECONDS)
          .removalListener(new CacheSizeExceededListener())
          .build();
   }

   /**
    * Validation fills in defaults and rejects the request before any work is scheduled. A bad
    * request throws a 400 synchronously instead of failing the future.
    */
   public CompletableFuture<SearchResults> query(final RBACUser user, final SearchRequest req)
           throws ApiProvidersException {
      try {
         req.validateAndFill();
      } catch (QueryRequestException e) {
         logger.info("Bad query search API request from user: " + user.getUserName() + ": " + e.getMessage(), e);
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorCode.JSON_FORMAT_ERROR, null, e.getMessage());
      }

      logger.info("Schedule to run query request: " + req);
      return performSearch(user, req);
   }

   /**
    * Follows the same steps as query, but needs no user because the routing token in the request
    * identifies the running search.
    */
   public CompletableFuture<SearchResults> getMoreResults(final MoreResultsRequest req)
           throws ApiProvidersException {
      try {
         req.validateAndFill();
      } catch (QueryRequestException e) {
         logger.info("Bad query getMoreResults API request: " + e.getMessage(), e);
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorCode.JSON_FORMAT_ERROR, null,
                 e.getMessage());
      }

      logger.info("Schedule to run getMoreResults request: " + req);
      return performGetMoreResults(req);
   }

   /**
    * A null or empty token is rejected with a 400 field error. Otherwise the token goes unchanged
    * to the master's cancel, and Thrift failures become a 500.
    */
   public void cancelQuery(final String requestToken) throws ApiProvidersException {
      if (StringUtils.empty(requestToken)) {
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorCode.FIELD_ERROR, null,
             I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField", "request_token"));
      }

      logger.info("Serving query cancellation API request, routingToken/requestToken = " + requestToken);

      try {
         LogSearchMaster.Iface stub =
             ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "cancel");
         stub.cancel(requestToken);
      } catch (TException e) {
         throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorCode.SEARCH_ERROR, null,
             e.getMessage());
      }
   }

   /**
    * Runs synchronously on the caller's thread and maps Thrift failures to a 500.
    */
   public TimeRange getTimeRange() throws ApiProvidersException {
      try {
         LogSearchMaster.Iface stub =
             ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "getTimeRange");

         return stub.getTimeRange(new MasterGetTimeRangeRequest());
      } catch (TException e) {
         throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorCode.SEARCH_ERROR, null, e.getMessage());
      }
   }

   /**
    * Each QueryStatus from the master is wrapped one-to-one; a null list from the master yields an
    * empty list.
    */
   public List<QueryStatusResponse> listQueries(final RBACUser user) throws ApiProvidersException {
      try {
         LogSearchMaster.Iface stub =
             ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "listQueries");

         List<QueryStatus> allQueryList = stub.listQueries(GLOBAL_LIST_QUERIES_REQ);
         List<QueryStatusResponse> queryResponseList = new ArrayList<>();

         if (allQueryList != null) {
            for (QueryStatus queryStatus : allQueryList) {
               queryResponseList.add(new QueryStatusResponse(queryStatus));
            }
         }

         return queryResponseList;
      } catch (TException e) {
         throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorCode.SEARCH_ERROR, null, e.getMessage());
      }
   }

   /**
    * Expects exactly two results, with index 0 as the base side and index 1 as the compare side.
    * Only the errors, more-to-follow flag and routing token are set when either side lacks group
    * results.
    */
   private CompareResults compareSearchResults(List<SearchResults> searchResults, ComparisonParams params, final String routingToken) throws CompareException {

      if (searchResults.size() != 2) {
         logger.error(String.format("Query compare performs exactly 2 searches. Received %d results", searchResults.size()));
         throw new CompareException(I18nUtil.getMessage("com.vmware.loginsight.compare.error.not2Searches", searchResults.size()));
      }

      SearchResults resultsBase = searchResults.get(0);
      SearchResults resultsCompare = searchResults.get(1);

      if (resultsBase != null && resultsCompare != null) {
         GroupSearchResults groupResultsBase = resultsBase.getGroupResults();
         GroupSearchResults groupResultsCompare = resultsCompare.getGroupResults();
         // Stays as an empty result carrying only errors, flags and token if the group results
         // check below fails.
         CompareResults compareResults = new CompareResults();
         // We can process compare results only when both sides have groupResults.
         if (groupResultsBase != null && groupResultsCompare != null) {

            logger.info("Perform compare analysis based on two search results.");
            long baseRange = params.getLeft_range();
            long compareRange = params.getRight_range();
            // order_by must match a CompareQueryOrderBy constant name exactly, because valueOf
            // throws IllegalArgumentException for any other string.
            CompareQueryOrderBy orderBy = CompareQueryOrderBy.valueOf(params.getOrder_by());
            // Descending only when the string equals SortOrder.DESC's text; any other value sorts
            // ascending.
            boolean sortDesc = params.getOrder().equals(SortOrder.DESC.toString());
            int offset = params.getOffset();
            int limit = params.getLimit();

            // A side with no progress object counts as complete (1.0).
            double progressLeft = resultsBase.getProgress() != null ? resultsBase.getProgress().getPercentage() : 1.0;
            double progressRight = resultsCompare.getProgress() != null ? resultsCompare.getProgress().getPercentage() : 1.0;

            compareResults = Compare.compare(groupResultsBase, progressLeft, baseRange, groupResultsCompare, progressRight, compareRange, orderBy, sortDesc, offset, limit);
            // Overall progress weights each side by its share of the total range. With left at 0.5
            // over 3600000 and right at 1.0 over 1200000, the result is 0.5*0.75 + 1.0*0.25 =
            // 0.625.
            compareResults.setProgress(new Progress(progressLeft * baseRange / (baseRange + compareRange) + progressRight * compareRange / (baseRange + compareRange)));
         }
         // Merge errors from both search results.
         compareResults.setErrors(mergeSearchErrors(resultsBase, resultsCompare));
         // If both search results are final, return the compare result and remove all other copies from the cache.
         if (resultsBase.isMoreToFollow() || resultsCompare.isMoreToFollow()) {
            // Only a finished side is stored, so the next getMoreCompareResults call takes it from
            // the cache instead of polling the master with its token.
            for (SearchResults res : searchResults) {
               if (!res.isMoreToFollow()) {
                  logger.info(String.format("Query %s with routing token %s is finished", res.getRequestToken(), res.getRoutingToken()));
                  finishedCompareSubQueriesCache.put(res.getRoutingToken(), res);
               }
            }
            // Tells the client to keep polling with the combined routing token.
            compareResults.setMoreToFollow(true);
         } else {
            // Both sides are final, so both per-side tokens and the combined token are removed
            // from both caches. After this, a further more-results call with the combined token
            // gets a 400.
            for (SearchResults res : searchResults) {
               invalidateCaches(res.getRoutingToken());
            }
            invalidateCaches(routingToken);
         }
         // The combined token is returned to the client, who passes it back as the routing token
         // of a MoreCompareResultsRequest.
         compareResults.setRoutingToken(routingToken);
         return compareResults;
      } else {
         logger.error("At least one of the 2 compare query search results is missing.");
         throw new CompareException(I18nUtil.getMessage("com.vmware.loginsight.compare.error.noGroupResults"));
      }
   }

   /**
    * validateAndFill splits the compare request into left and right SearchRequests, and both are
    * started on the pool at once. If either search fails, allOf completes exceptionally and the
    * comparison step is skipped, so the joins inside only see completed futures.
    */
   public CompletableFuture<CompareResults> compare(final RBACUser user, final CompareRequest request)
           throws ApiProvidersException {
      Pair<SearchRequest, SearchRequest> requestPair;
      try {
         requestPair = request.validateAndFill();
      } catch (QueryRequestException e) {
         logger.info("Bad compare API request from user: " + user.getUserName() + ": " + e.getMessage(), e);
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorCode.JSON_FORMAT_ERROR, null, e.getMessage());
      }
      final SearchRequest leftQueryReq = requestPair.getFirst();
      final SearchRequest rightQueryReq = requestPair.getSecond();

      logger.info(String.format("Schedule to run compare query request: %s,%n left_query: %s,\n right_query: %s", request, leftQueryReq.getQuery(), rightQueryReq.getQuery()));
      CompletableFuture<SearchResults> queryBase = performSearch(user, leftQueryReq);
      CompletableFuture<SearchResults> queryCompare = performSearch(user, rightQueryReq);
      return
          CompletableFuture.allOf(queryBase, queryCompare)
              .thenApply((r) -> {
                 SearchResults resultsBase = queryBase.join();
                 SearchResults resultsCompare = queryCompare.join();
                 // The combined token is built from the routing tokens the master returned, with
                 // the same encoding that cancelCompareQuery decodes.
                 String routingToken = CompareRequest.encodeCancelToken(resultsBase.getRoutingToken(), resultsCompare.getRoutingToken());
                 // Stored before comparing, because compareSearchResults may immediately
                 // invalidate this entry when both sides are already final.
                 comparisonParamsCache.put(routingToken, request.asParams());
                 try {
                    return
                        compareSearchResults(
                            Stream.of(resultsBase, resultsCompare).collect(Collectors.toList()),
                            request,
                            routingToken
                        );
                 } catch (CompareException e1) {
                     // Wrapping keeps the future's failure an ApiProvidersException, which maps to
                     // a 500.
                     throw new CompletionException(
                        new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorCode.SEARCH_ERROR, null, e1.getMessage()));
                 }
              });
   }

   /**
    * A token that cannot be decoded gives a 400. The left side is cancelled before the right, so
    * if the left cancel throws, the right is not cancelled and no cache entry is invalidated.
    */
   public void cancelCompareQuery(final String cancelToken) throws ApiProvidersException {
      String[] tokens;
      try {
         tokens = CompareRequest.decodeCancelToken(cancelToken);
      } catch (QueryRequestException e) {
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorCode.FIELD_ERROR, null, e.getMessage());
      }
      try {
         logger.info("Cancelling Compare Query " + cancelToken + "(left = " + tokens[0] + ", right = " + tokens[1]);
         LogSearchMaster.Iface stub =
             ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "cancel");
         stub.cancel(tokens[0]);
         stub.cancel(tokens[1]);
         // Only entries under the combined token are removed here.
         invalidateCaches(cancelToken);
      } catch (TException e) {
         throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorCode.SEARCH_ERROR, null, e.getMessage());
      }
   }

   /**
    * Draws two fresh tokens and joins them with the same encoding that cancelCompareQuery decodes.
    */
   public String generateCompareCancelToken() {
      String leftToken = LogSearchMasterTokenGenerator.next();
      String rightToken = LogSearchMasterTokenGenerator.next();
      String cancelToken = CompareRequest.encodeCancelToken(leftToken, rightToken);
      logger.info("Generating token for CompareQuery: " + leftToken + " and " + rightToken + " combine to " + cancelToken);
      return cancelToken;
   }

   /**
    * The params must still be in the cache; they disappear after expiry, eviction, cancel, or both
    * sides finishing. A missing entry throws a 400 QUERY_ERROR, which passes through because the
    * catch below handles only QueryRequestException.
    */
   public CompletionStage<CompareResults> getMoreCompareResults(final MoreCompareResultsRequest req) throws ApiProvidersException {
      ComparisonParams params;
      try {
         req.validateAndFill();
         params = comparisonParamsCache.getIfPresent(req.getRoutingToken());
         if (params == null) {
            logger.info("Bad query getMoreCompareResults API request. Unable to get params associated with token " + req.getRoutingToken());
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorCode.QUERY_ERROR, null,
                    I18nUtil.getMessage("com.vmware.loginsight.compare.error.queryParamsMissing"));
         }
      } catch (QueryRequestException e) {
         logger.info("Bad query getMoreCompareResults API request: " + e.getMessage(), e);
         throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, ErrorCode.JSON_FORMAT_ERROR, null,
                 e.getMessage());
      }
      final String leftQueryToken = req.getLeftToken();
      final String rightQueryToken = req.getRightToken();

      logger.info("Schedule to run getMoreCompareResults request: " + req);
      // Stream.of keeps left then right in order, so index 0 stays the base side when
      // compareSearchResults reads the list.
      List<CompletableFuture<? extends SearchResults>> promises =
          Stream.of(leftQueryToken, rightQueryToken)
              .map((token) -> {
                 // A side finished in an earlier round is served from the cache, so the master is
                 // not asked again for that token.
                 SearchResults res = finishedCompareSubQueriesCache.getIfPresent(token);
                 if (res != null) {
                    return CompletableFuture.completedFuture(res);
                 }
                 final MoreResultsRequest subRequest =
                     new MoreResultsRequest(token, req.getTimeout());
                 return performGetMoreResults(subRequest);
               })
          .collect(Collectors.toList());

      // Waits for both sides. If either fails, the returned stage fails with that side's exception
      // and no comparison runs.
      return
          CompletableFuture.allOf(promises.toArray(new CompletableFuture[0]))
              .thenApply((r) -> {
                List<SearchResults> searchResultsList =
                    promises.stream().map(CompletableFuture::join).collect(Collectors.toList());
                try {
                   return compareSearchResults(searchResultsList, params, req.getRoutingToken());
                } catch (CompareException e1) {
                   logger.error("Unable to perform comparison", e1);
                   throw new CompletionException(
                       new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorCode.SEARCH_ERROR, null, e1.getMessage())
                   );
                }
              });
   }

   /**
    * Issues a token the client can later use to cancel the query through cancelQuery.
    */
   public String generateQueryRequestToken() {
      return LogSearchMasterTokenGenerator.next();
   }

   /**
    * resultsTo is inclusive, so offset 20 with limit 50 asks for results 20 through 69. The
    * timeouts are computed on the caller's thread, and the request is built and sent on the pool.
    */
   protected CompletableFuture<SearchResults> performSearch(
           final RBACUser user, final SearchRequest req) throws ApiProvidersException {

      final String piql = req.getQuery();
      final int resultsFrom = req.getOffset();
      final int resultsTo = req.getOffset() + req.getLimit() - 1;
      final String requestToken = req.getToken();
      final ClientOrigin clientOrigin = ClientOrigin.findByValue(req.getClient_origin());
      final long serverTimeoutMillis = Math.max(MIN_TIMEOUT_MILLIS, req.getTimeout() - MIN_TIMEOUT_MILLIS);

      return
      CompletableFuture
      .supplyAsync(
          () -> {
             try {
                MasterSearchRequest request = ExtractedFieldUtil
                    .constructSearchRequestWithExtractedFields(piql, resultsFrom, resultsTo, User.fromRBACUser(user), null);


                // Set the dataset filter.
                request.setConstraints(RBACDataSet.serializedConstraintsFromDataSets(user.getEffectiveDataSets()));
                // Pass user's token instead of internal/global token.
                request.setRequestToken(requestToken);

                ClientInfo clientInfo = new ClientInfo(clientOrigin);
                clientInfo.setUserName(user.getUserName());
                // The host is always the fixed string "localhost", whatever client made the call.
                clientInfo.setUserHost("localhost");
                request.setClientInfo(clientInfo);

                // The Thrift client timeout is derived from the server-side timeout, with
                // RPC_TIMEOUT_FALLBACK passed in as the fallback.
                int clientTimeoutMillis =
                    ThriftUtils.deriveClientTimeoutMillis(serverTimeoutMillis, RPC_TIMEOUT_FALLBACK);

                LogSearchMaster.Iface stub = ThriftStubsRegistry
                    .getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "search", clientTimeoutMillis);

                logger.info(String.format("Invoking %s with timeout %s", request, serverTimeoutMillis));
                SearchResults results = stub.search(request, serverTimeoutMillis);
                // Runs on the pool thread, so a critical error fails the future. Non-critical
                // errors stay inside the returned results.
                throwIfError(results);
                return results;
             } catch (RBACException e) {
                throw new CompletionException(
                    new ApiProvidersException(HttpResponseCode.UNAUTHORIZED,
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.noAuth")));
             } catch (TException | CassandraException e) {
                throw new CompletionException(
                    new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorCode.SEARCH_ERROR, null, e.getMessage()));
             }
          }, threadPool);
   }

   /**
    * Unlike performSearch, it does not call throwIfError, so any errors reach the caller inside
    * the results. The terminate flag is passed through to the master unchanged.
    */
   private CompletableFuture<SearchResults> performGetMoreResults(final MoreResultsRequest req) {
      final long serverTimeoutMillis = Math.max(MIN_TIMEOUT_MILLIS, req.getTimeout() - MIN_TIMEOUT_MILLIS);
      final String routingToken = req.getRoutingToken();
      final boolean terminate = req.getTerminate();
      return
          CompletableFuture
              .supplyAsync(
                  () -> {
                     try {
                        int clientTimeoutMillis =
                            ThriftUtils.deriveClientTimeoutMillis(serverTimeoutMillis, RPC_TIMEOUT_FALLBACK);

                        LogSearchMaster.Iface stub = ThriftStubsRegistry
                            .getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "getMoreResults", clientTimeoutMillis);

                        SearchResults results =
                            stub.getMoreResults(
                                new MasterMoreResultsRequest().setRoutingToken(routingToken).setTerminate(terminate),
                                serverTimeoutMillis);

                        return results;
                     } catch (TException e) {
                       throw new CompletionException(
                           new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, ErrorCode.SEARCH_ERROR, null, e.getMessage()));
                     }
                 }, threadPool);
   }

   /**
    * Error maps are keyed by integer code. When both sides report the same code, putAll keeps the
    * later argument's message, which is the compare side's. With no errors on either side, the map
    * is empty.
    */
   private Errors mergeSearchErrors(SearchResults ...searchResultses) {
      Errors mergedErrors = new Errors(new HashMap<>());
      for (SearchResults searchResults: searchResultses) {
         if (searchResults.isSetErrors() && searchResults.errors.isSetErrors()) {
            mergedErrors.getErrors().putAll(searchResults.getErrors().getErrors());
         }
      }
      return mergedErrors;
   }

   /**
    * If the errors in a query indicate a critical error status for the response code, throw an exception.
    */
   protected void throwIfError(SearchResults searchResults) {
      if (searchResults.isSetErrors() && searchResults.errors.isSetErrors()) {
         HashMap<String, Enum<?>> errorDetails = new HashMap<>();
         ApiProvidersException.HttpResponseCode responseCode = null;
         for (Map.Entry<Integer, String> entry: searchResults.errors.getErrors().entrySet()) {
            QueryError error = QueryError.fromInt(entry.getKey());
            // add the details
            errorDetails.put(ApiProvidersHelper.ErrorDetailsFields.errorCode.toString(), error);
            Optional<ApiProvidersException.HttpResponseCode> code = error.criticalErrorResponseCode();
            if (code.isPresent() && responseCode != ApiProvidersException.HttpResponseCode.INTERNAL_ERROR) {
               // multiple errors? return the worst of them
               if (responseCode == null || code.get().getStatusCode() > responseCode.getStatusCode()) {
                  responseCode = code.get();
               }
            }
         }
         // When no error is critical, this returns normally and the results go back to the caller
         // with their errors still attached.
         if (responseCode != null) {
            throw new CompletionException(
               new ApiProvidersException(responseCode, new ErrorBody("Query returned with errors.", ErrorCode.QUERY_ERROR, errorDetails)));
         }
      }
   }

   /**
    * Removes the key from both caches; a key that is not present changes nothing. Callers pass
    * both per-side and combined tokens.
    */
   private void invalidateCaches(String routingToken) {
      finishedCompareSubQueriesCache.invalidate(routingToken);
      comparisonParamsCache.invalidate(routingToken);
   }



   /**
    * Logs only evictions caused by size or expiry. Explicit invalidations and replacements pass
    * silently.
    */
   public static class CacheSizeExceededListener implements RemovalListener<Object, Object> {
      @Override
      public void onRemoval(Object key, Object value, RemovalCause cause) {
         if (cause == RemovalCause.SIZE) {
            logger.error("The routing token removed from cache because cache size limit is exceeded. Seems there is a leak of tokens.");
         } else if (cause == RemovalCause.EXPIRED) {
            logger.error("The routing token removed from cache because it's life time in cache expired. Seems there is a leak of tokens.");
         }
      }
   }
}
