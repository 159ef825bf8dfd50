/*
 * Answers log queries against one index bucket by parsing a PIQL query string, optionally
 * rewriting it through an alias mutator, and then sending it down one of several paths: index-only
 * message search, regex message search, facet-based group-by (with a dedicated timestamp-counting
 * variant), or facetless regex group-by. Facet group-by results arrive as Lucene facet trees that
 * are walked recursively into a bounded aggregation map, with timestamp dimension fields summed
 * into millisecond offsets before being mapped to group buckets. Finished results go to the
 * partial-result manager under the request token and, when a cache and key exist, into the query
 * results cache as a serialized value. The same class lists indexed field names and autocompletes
 * terms by scanning index segments, while several other searcher operations throw
 * UnsupportedOperationException.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.analytics.alias.AliasQueryMutator;
import com.vmware.loginsight.analytics.cache.QueryResultsCache;
import com.vmware.loginsight.analytics.cache.QueryResultsCacheKey;
import com.vmware.loginsight.analytics.cache.QueryResultsCacheValue;
import com.vmware.loginsight.analytics.cache.QueryResultsKey;
import com.vmware.loginsight.analytics.cache.QueryResultsValue;
import com.vmware.loginsight.analytics.facet.BooleanSparseArray;
import com.vmware.loginsight.analytics.facet.FacetResultsConsumer;
import com.vmware.loginsight.analytics.facet.FacetUtils;
import com.vmware.loginsight.analytics.facet.GroupBuckets;
import com.vmware.loginsight.analytics.facet.MultiDimFacetsCollector;
import com.vmware.loginsight.analytics.facet.MultiSelectFacetsCollector;
import com.vmware.loginsight.analytics.facet.SingleDimFacetsCollector;
import com.vmware.loginsight.analytics.facet.TimestampBucketsCountingCollector;
import com.vmware.loginsight.analytics.facet.results.MultiDimResultNode;
import com.vmware.loginsight.analytics.facetless.FacetlessCollector;
import com.vmware.loginsight.analytics.scheduler.LogSearcherThreadPool;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;
import com.vmware.loginsight.indexing.Fields;
import com.vmware.loginsight.indexing.LeanFacetIndexingParams;
import com.vmware.loginsight.indexing.analysis.QueryTextAnalyzer;
import com.vmware.loginsight.indices.IndexBucket;
import com.vmware.loginsight.ingestion.InvalidBucketException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.CacheAlignedPIQL;
import com.vmware.loginsight.piql.DisjunctiveNormalForm;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.repository.RepositoryReader;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.facet.search.params.FacetRequest;
import org.apache.lucene.facet.search.params.IFieldSet;
import org.apache.lucene.facet.search.results.FacetResultNode;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.PriorityQueue;
import org.apache.thrift.TException;

public class LogSearcher extends AbstractLogSearcher {

  private static final Logger logger = CustomLogger.getLogger(LogSearcher.class);

  private final IndexDirectorySearcher searcher;
  private final RepositoryReader repoReader;
  /**
   * Built in the constructor from the repository reader and the searcher's bucket id; in this
   * class it is used only by the facetless group-by collector.
   */
  private final MessageLoader messageLoader;
  private final IndexBucketValidator bucketValidator;
  private final IndexBucket bucket;
  private final IPIQLParser piqlParser;
  private final LogQueryParserFactory logQueryParserFactory;

  protected final PartialQueryResultManager partialResultManager;
  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes; putToCache drops any entry whose serialized form is larger.
   */
  private static final int MAX_CACHE_VALUE_SIZE = 5 * 1024 * 1024;

  /**
   * May be null, in which case putToCache stores nothing.
   */
  protected final QueryResultsCache queryCache;

  private final LogSearcherThreadPool logSearcherThreadPool;
  /**
   * Null when the shorter constructor is used; search and getMutatedResults then skip query and
   * result rewriting.
   */
  private final AliasQueryMutator aliasQueryMutator;

  public LogSearcher(LogSearcherThreadPool logSearcherThreadPool,
                     IndexDirectorySearcher searcher,
                     RepositoryReader repoReader,
                     IndexBucketValidator bucketValidator,
                     PartialQueryResultManager partialResultManager,
                     QueryResultsCache queryCache,
                     IndexBucket bucket, IPIQLParser piqlParser, LogQueryParserFactory logQueryParserFactory
  ) throws IOException {
    // Delegates with a null alias mutator, so no alias rewriting happens for searchers built this
    // way.
    this(logSearcherThreadPool, searcher, repoReader, bucketValidator, partialResultManager, queryCache, bucket, piqlParser, logQueryParserFactory, null/*aliasQueryMutator*/);
  }

  public LogSearcher(LogSearcherThreadPool logSearcherThreadPool,
                     IndexDirectorySearcher searcher,
                     RepositoryReader repoReader,
                     IndexBucketValidator bucketValidator,
                     PartialQueryResultManager partialResultManager,
                     QueryResultsCache queryCache,
                     IndexBucket bucket, IPIQLParser piqlParser, LogQueryParserFactory logQueryParserFactory,
                     AliasQueryMutator aliasQueryMutator) {
    this.logSearcherThreadPool = logSearcherThreadPool;
    this.searcher = searcher;
    this.repoReader = repoReader;
    // The message loader gets the same alias mutator that this searcher holds.
    this.messageLoader = new MessageLoader(repoReader, searcher.getBucketId(), bucketValidator, aliasQueryMutator);
    this.bucketValidator = bucketValidator;
    this.partialResultManager = partialResultManager;
    this.queryCache = queryCache;
    this.bucket = bucket;
    this.piqlParser = piqlParser;
    this.logQueryParserFactory = logQueryParserFactory;
    this.aliasQueryMutator = aliasQueryMutator;
  }

  /**
   * Entry point for a query request; waitMillis is passed on as the period for partial-result
   * updates in the facetless group-by path.
   */
  @Override
  public SearchResults search(QueryRequest request, long waitMillis) {
    // Parsing happens outside the try, so a failure from mustParse reaches the caller instead of
    // becoming an error result.
    PIQLQuery piql = piqlParser.mustParse(request.query);
    try {
      PIQLQuery mutablePiql = piql;
      if (aliasQueryMutator != null) {
        // The rewritten query is what gets searched, while every error result below is built from
        // the original parsed query.
        mutablePiql = aliasQueryMutator.rewritePIQLQuery(piql);
      }
      // Cancellation is checked once before any index work; a cancelled token gets an empty
      // ALREADY_CANCELLED result with an empty message.
      if (LogSearchWorkerCancellationManager.getInstance().isCancelled(request.requestToken)) {
        logger.info("Query " + request.query + " got cancelled via request token " + request.requestToken);
        return ErrorUtils.markErrorAndReturnEmpty(partialResultManager, request.requestToken, piql, ErrorCode.ALREADY_CANCELLED, "");
      } else {
        return searchWithParsedPiql(request, mutablePiql, waitMillis);
      }
    } catch(StackOverflowError ex) {
      return ErrorUtils.markErrorAndReturnEmpty(partialResultManager, request.requestToken, piql, ErrorCode.TRUNCATED_GROUPS, "");
    } catch(Exception ex) {
      return ErrorUtils.markErrorAndReturnEmpty(partialResultManager, request.requestToken, piql, ErrorCode.UNKNOWN, "");
    }
  }

  /**
   * Nothing is released here; the injected searcher, reader and cache are not closed by this
   * class.
   */
  public void close() throws IOException {
  }

  /**
   * Turns the first defined query item into a Lucene query, validates ORDER BY, builds the cache
   * key and dispatches on whether a GROUP BY clause exists; failures become empty results tagged
   * with an error code instead of exceptions.
   */
  protected SearchResults searchWithParsedPiql(QueryRequest request, PIQLQuery parsedPiql, long updatePartialResultPeriod) {
    SearchResults searchResults = null;
    ErrorCode errCode = null;
    String errMessage = "";

    final Pair<Query, DisjunctiveNormalForm.MessageItemExprNormalForm> parseResult;
    try {
      LogQueryParser parser = logQueryParserFactory.create(searcher.getReader(), new QueryTextAnalyzer());
      // Only definedItems.get(0) is translated; the pair holds the Lucene query first and the
      // message-item normal form second, and the regex paths use that second part for content
      // checks.
      parseResult = parser.parseUsingDNF(parsedPiql.definedItems.get(0), searcher.getTimeRange());
    } catch (ParseException e) {
      return ErrorUtils.markErrorAndReturnEmpty(partialResultManager, request.requestToken, parsedPiql, ErrorCode.QUERY_SYNTAX_ERROR, ErrorUtils.niceQueryParsingError(e));
    } catch (IOException e) {
      return ErrorUtils.markErrorAndReturnEmpty(partialResultManager, request.requestToken, parsedPiql, ErrorCode.IO_ERROR, e.getMessage());
    }

    // Message searches may only order by timestamp; group-by queries skip this check.
    if (parsedPiql.groupByClause == null && !PIQLQueryHelper.validOrderByForMessageSearchQuery(parsedPiql.orderByClause)) {
      return ErrorUtils.markErrorAndReturnEmpty(partialResultManager, request.requestToken, parsedPiql,
          ErrorCode.QUERY_SYNTAX_ERROR,
          "ORDER BY can only be applied on the \"timestamp\" field for message search queries.");
    }
    try {
      // A null key is allowed and makes every later putToCache call a no-op.
      QueryResultsKey resultsKey = QueryResultsKey.constructKey(parsedPiql.toString(), this.bucket);
      if (resultsKey != null && resultsKey.indexGenver == -1L) {
        // A key without a generation takes the searcher's current one.
        resultsKey = resultsKey.changeGeneration(searcher.getGenver());
      }

      if (parsedPiql.groupByClause == null) {
        searchResults = collectMatchingMessages(request, parsedPiql, parseResult, resultsKey);
      } else {
        searchResults = collectGroupByResults(request, parsedPiql, parseResult, updatePartialResultPeriod, resultsKey);
      }
    } catch (InvalidBucketException e) {
      errCode = ErrorCode.INVALID_INDEX_BUCKET;
      errMessage = e.getMessage();
    } catch (IOException e) {
      // An IOException is reported as INVALID_INDEX_BUCKET when the validator rejects the bucket
      // id at this point, and as IO_ERROR otherwise, with the exception message kept in both
      // cases.
      if (!bucketValidator.isValidBucket(searcher.getBucketId())) {
        errCode = ErrorCode.INVALID_INDEX_BUCKET;
        errMessage = e.getMessage();
      } else {
        errCode = ErrorCode.IO_ERROR;
        errMessage = e.getMessage();
      }
    }
    // errCode is set only by the catch blocks, so a normal run returns the collected results
    // unchanged.
    if (errCode != null) {
      return ErrorUtils.markErrorAndReturnEmpty(partialResultManager, request.requestToken, parsedPiql, errCode, errMessage);
    } else {
      return searchResults;
    }
  }

  /**
   * Without regex items the query is answered from the index alone by MqFinder; with regex items
   * MqrFinder also receives the normal form, thread pool, repository reader and partial-result
   * manager so it can check message content.
   */
  private SearchResults collectMatchingMessages(QueryRequest request, PIQLQuery piql, Pair<Query, DisjunctiveNormalForm.MessageItemExprNormalForm> parseResult, QueryResultsKey resultsKey) throws IOException {
    if (!piql.containsRegexItem()) {
      MessagesFinder finder = new MqFinder(searcher.getSearcher(), searcher.getBucketId(),
                                           parseResult.first, piql.getTimestampOrder(), request.requestToken);
      SearchResults searchResults = finder.find(request.resultsTo);
      // Only the index-only path reports the final result here, with progress 1.0; the regex path
      // hands the manager to MqrFinder instead.
      partialResultManager.updateResult(request.requestToken, searchResults, new QueryProgress(1.0));
      // A null clientInfo counts as an ordinary client, so its results are cached.
      if (request.clientInfo != null && request.clientInfo.getOrigin().equals(ClientOrigin.MACHINE_LEARNING_SCHEMA_DISCOVERY)) {
        // Results of schema discovery queries are not cached.
        if (logger.isDebugEnabled()) {
          logger.debug("Skip caching results for Schema Discovery query");
        }
      } else {
        putToCache(resultsKey, searchResults, request.resultsTo, request.requestToken);
      }
      return searchResults;
    } else {
      MessagesFinder finder = new MqrFinder(logSearcherThreadPool, repoReader, searcher.getSearcher(),
                                            searcher.getBucketId(), bucketValidator, aliasQueryMutator, parseResult.first,
                                            parseResult.second, piql.getTimestampOrder(), request.requestToken,
                                            partialResultManager, request.priority);
      SearchResults searchResults = finder.find(request.resultsTo);
      // The regex path has no schema-discovery exception and always attempts to cache.
      putToCache(resultsKey, searchResults, request.resultsTo, request.requestToken);
      return searchResults;
    }
  }

  private SearchResults collectGroupByResults(QueryRequest request, PIQLQuery requested,
                                              Pair<Query, DisjunctiveNormalForm.MessageItemExprNormalForm> parseResult,
                                              long updatePartialResultPeriod, QueryResultsKey resultsKey) throws IOException {
    // CacheAlignedPIQL produces a transformed query; when its time windows are realignable, the
    // cache key is moved to the transformed group-by window so cached entries match the aligned
    // query rather than the requested one.
    CacheAlignedPIQL aligned = new CacheAlignedPIQL(requested);
    QueryResultsKey transformedKey = (resultsKey != null && aligned.properties.realignableTimeWindows()) ?
        resultsKey.changeGroupByTime(aligned.properties.transformedWindow) : resultsKey;
    // The regex test is made on the transformed query, and the choice between facet and facetless
    // collection follows from it.
    if (!aligned.transformed.containsRegexItem()) {
      return collectFacetGroupByResults(request, requested, parseResult, aligned, transformedKey);
    } else {
      return collectFacetlessGroupByResults(request, requested, parseResult, updatePartialResultPeriod, aligned, transformedKey);
    }
  }

  /**
   * Collects group-by results through facets, caches them in aligned form, realigns group-by times
   * to the requested query, and reports the alias-mutated copy to the partial-result manager while
   * returning the unmutated result.
   */
  private SearchResults collectFacetGroupByResults(QueryRequest request, PIQLQuery requested, Pair<Query, DisjunctiveNormalForm.MessageItemExprNormalForm> parseResult, CacheAlignedPIQL aligned, QueryResultsKey transformedKey) throws IOException {
    SearchResults searchResult;
    // Queries that TimestampBucketsCountingCollector accepts bypass the general facet machinery.
    if (TimestampBucketsCountingCollector.applicable(aligned.transformed)) {
      searchResult = collectFacetGroupByResultsByTimestamp(request, requested, parseResult, aligned);
    } else {
      Pair<TAggregationStatusMap, Integer> collectionResult = collectFacetSearchResults(aligned.transformed, parseResult.first, request.requestToken);
      searchResult = new SearchResults().setAggregationMap(collectionResult.getFirst());
      // The second value counts failures during facet consumption; any failure adds one IO_ERROR
      // to an otherwise usable result.
      if (collectionResult.getSecond() > 0) {
        ErrorUtils.addError(searchResult, ErrorCode.IO_ERROR, "IO error during collection facet search");
      }
    }
    // Caching comes before realignment, and the cache value is serialized inside putToCache, so
    // the cached bytes keep the transformed group-by times.
    putToCache(transformedKey, searchResult, request.resultsTo, request.requestToken);
    TAggregationMapHelper.realignGroupByTimeValues(searchResult.getAggregationMap(), aligned.properties);
    partialResultManager.updateResult(request.requestToken, getMutatedResults(request, requested, searchResult), new QueryProgress(1.0));
    return searchResult;
  }

  private SearchResults collectFacetGroupByResultsByTimestamp(QueryRequest request, PIQLQuery requested, Pair<Query, DisjunctiveNormalForm.MessageItemExprNormalForm> parseResult, CacheAlignedPIQL aligned) throws IOException {
    // The time range comes from the transformed query and falls back to the searcher's own range
    // when the query sets none.
    SearchResults searchResult;// Optimized implementation: facet collection by timestamp
    TimeRange queryTimeRange = PIQLQueryHelper.extractTimeRange(aligned.transformed);
    if (queryTimeRange == null) {
      queryTimeRange = searcher.getTimeRange();
    }
      TimestampBucketsCountingCollector collector = new TimestampBucketsCountingCollector(aligned.transformed, queryTimeRange, request.requestToken);
    try {
      // A cancellation raised during the search is turned into an empty result tagged
      // ALREADY_CANCELLED instead of propagating.
      searcher.getSearcher().search(parseResult.first, collector);
      TAggregationStatusMap map = collector.newAggregationStatusMap();
      searchResult = new SearchResults().setAggregationMap(map);
    } catch (QueryCancelledRuntimeException e) {
      logger.warn("Stopped collecting aggregation results as query " + request.requestToken + " has been cancelled.");
      searchResult = getCancelledResults(request, requested, e);
    } finally {
      // finish runs in the finally block, so it is called after success, after cancellation and
      // after an IOException.
      collector.finish();
    }
    return searchResult;
  }

  /**
   * Builds an empty result shaped for the requested query, records ALREADY_CANCELLED on the result
   * itself, and marks the same code against the token in the partial-result manager.
   */
  private SearchResults getCancelledResults(QueryRequest request, PIQLQuery requested, QueryCancelledRuntimeException e) {
    SearchResults searchResult;
    searchResult = emptyResults(requested);
    ErrorUtils.addError(searchResult, ErrorCode.ALREADY_CANCELLED, e.getMessage());
    ErrorUtils.markError(partialResultManager, request.requestToken, ErrorCode.ALREADY_CANCELLED);
    return searchResult;
  }

  private SearchResults collectFacetlessGroupByResults(QueryRequest request, PIQLQuery requested, Pair<Query, DisjunctiveNormalForm.MessageItemExprNormalForm> parseResult, long updatePartialResultPeriod, CacheAlignedPIQL aligned, QueryResultsKey transformedKey) throws IOException {
    // The content checker applies the message-item normal form to loaded messages, and the
    // collector feeds partial results to the manager at the given update period.
    SearchResults searchResult;MessageContentChecker contentChecker = new MessageContentChecker(parseResult.second);
    FacetlessCollector collector = new FacetlessCollector(logSearcherThreadPool, messageLoader, searcher.getSearcher(),
                                                          contentChecker, aligned, request.requestToken,
                                                          partialResultManager, updatePartialResultPeriod, request.priority);
    try {
      searcher.getSearcher().search(parseResult.first, collector);
      Pair<TAggregationStatusMap, Integer> collectionResult = collector.finish();
      // A null pair or a null map gives an empty result shaped for the requested query, and
      // nothing is cached.
      if (collectionResult == null || collectionResult.getFirst() == null) {
        return emptyResults(requested);
      }
      searchResult = new SearchResults().setAggregationMap(collectionResult.getFirst());
      // A positive second value is the number of candidate messages that timed out or failed with
      // an IO error; the result is still returned with REGEX_TIMEOUT attached.
      if (collectionResult.getSecond() > 0) {
        ErrorUtils.addError(searchResult, ErrorCode.REGEX_TIMEOUT, "some candidates have timed out or failed with IO error");
      }
      // Unlike the facet path, this path caches the alias-mutated results, and it does so before
      // realignment.
      putToCache(transformedKey, getMutatedResults(request, requested, searchResult), request.resultsTo, request.requestToken);
    } catch (IOException e) {
      // On IOException the collector is finished before the exception is rethrown, so finish runs
      // on both normal and IO-failure exits.
      collector.finish();
      throw e;
    }
    TAggregationMapHelper.realignGroupByTimeValues(searchResult.getAggregationMap(), aligned.properties);
    return searchResult;
  }

  /**
   * Returns the given results unchanged when no alias mutator is configured.
   */
  private SearchResults getMutatedResults(QueryRequest request, PIQLQuery requested, SearchResults searchResult) {
    return aliasQueryMutator == null ? searchResult : aliasQueryMutator.rewriteGroupQueryResults(requested, searchResult, request.requestToken, partialResultManager);
  }

  /**
   * Runs a faceted search and folds each facet result tree into a bounded group map; the second
   * element of the returned pair counts failures while consuming results, and a cancelled search
   * returns a map with no groups and a count of 1.
   */
  private Pair<TAggregationStatusMap, Integer> collectFacetSearchResults(final PIQLQuery piql,
                                                                         Query query,
                                                                         final String requestToken) throws IOException {
    TaxonomyReader tr = searcher.getTaxo();
    IndexReader ir = searcher.getReader();

    FacetQueryBuilder facetParser = new FacetQueryBuilder(new LeanFacetIndexingParams());

    FacetQueryBuilder.AggregationQueryParams params = facetParser.buildParams(piql);
    // One GroupBuckets per GROUP BY field, indexed by the number of group-key values already fixed
    // during the recursive walk.
    final GroupBuckets buckets[] = new GroupBuckets[piql.groupByClause.fields.length];

    for (int i = 0; i < buckets.length; i++) {
      buckets[i] = new GroupBuckets(piql.groupByClause.fields[i]);
    }
    // Only the first timestamp group field is looked at; its number of facet fields is how many
    // tree levels must be summed before a timestamp group value is complete.
    int numTimestampFacetFieldsTmp = 0;
    for (GroupByExpr.GroupField groupField : piql.groupByClause.fields) {
      String[] tsFields = FacetUtils.groupByTimestampToFacetFields(groupField);
      if (tsFields != null) {
        numTimestampFacetFieldsTmp = tsFields.length;
        break;
      }
    }
    final int numTimestampFacetFields = numTimestampFacetFieldsTmp;

    int nSelects = params.parameters.size();
    List<FacetRequest> facetRequests = new ArrayList<>(nSelects);
    for (FacetQueryBuilder.AggregationQueryParams.PerAggregationParam p : params.parameters) {
      facetRequests.add(p.facetRequest);
    }

    final MultiSelectFacetsCollector facetsCollector;
    // One group field with at most one timestamp facet field gives a single-dimension collector; a
    // single timestamp group field that maps to two facet fields still gets the multi-dimension
    // collector.
    if (piql.groupByClause.fields.length == 1 && numTimestampFacetFields <= 1) {
      facetsCollector = new SingleDimFacetsCollector(facetRequests, facetParser.getFacetIndexingParams(), ir, tr, requestToken);
    } else {
      facetsCollector = new MultiDimFacetsCollector(facetRequests, facetParser.getFacetIndexingParams(), ir, tr, requestToken);
    }

    final BoundedAggregationMap groups = BoundedAggregationMap.newInstance(piql);

    // An AtomicInteger lets the anonymous consumer below increment a counter captured from this
    // method.
    final AtomicInteger errors = new AtomicInteger(0);
    try {
      searcher.getSearcher().search(query, facetsCollector);
    } catch(QueryCancelledRuntimeException e) {
      logger.warn("Stopped collecting aggregation results as query " + requestToken + " has been cancelled.");
      ErrorUtils.markError(partialResultManager, requestToken, ErrorCode.ALREADY_CANCELLED);
      TAggregationStatusMap map = new TAggregationStatusMap().setFields(params.allFields).setGroupMap(groups);
      // The count becomes 1, so collectFacetGroupByResults also adds IO_ERROR to the cancelled
      // result.
      return new Pair( map, errors.incrementAndGet());
    }

    // Each select's tree is walked from its root with an empty parent key, dimension 0, timestamp
    // 0 and the full timestamp field count; an exception in one select is counted and marked as
    // IO_ERROR while the other selects are still consumed.
    facetsCollector.consumeFacetResults(new FacetResultsConsumer() {
      @Override
      public void consume(int selectIndex, FacetResultNode facetResultNode) {

        try {
          consumeFacetResult(facetResultNode, params.parameters.get(selectIndex), params.allFields, groups, buckets, new TFieldTuple(), 0, 0, numTimestampFacetFields);
        } catch(Exception e) {
          errors.incrementAndGet();
          logger.warn("Exception while consuming facet results", e);
          ErrorUtils.markError(partialResultManager, requestToken, ErrorCode.IO_ERROR, e);
        }
      }
    });

    // Status lists can hold null where no select produced a value for that aggregated field; each
    // such slot is replaced with an empty status, keeping the list size.
    for (Map.Entry<TFieldTuple, TFieldAggregationStatuses> e: groups.entrySet()) {
      TFieldAggregationStatuses statuses = e.getValue();
      int i = 0;
      for (TFieldAggregationStatus s: statuses.getStatuses()) {
        if (s == null) {
          statuses.getStatuses().set(i, new TFieldAggregationStatus());
        }
        i++;
      }
    }

    TAggregationStatusMap map = new TAggregationStatusMap().setFields(params.allFields).setGroupMap(groups);
    return new Pair(map, errors.get());
  }

  /**
   * Walks one facet result tree recursively, extending the group key at each inner level and
   * merging one aggregate status per leaf into the group map.
   */
  private void consumeFacetResult(FacetResultNode result,
                                  FacetQueryBuilder.AggregationQueryParams.PerAggregationParam params,
                                  List<String> aggregatedFields,
                                  BoundedAggregationMap groups,
                                  GroupBuckets[] buckets,
                                  TFieldTuple parentGroupKey,
                                  int dimension,
                                  long parentGroupTimestampInMillis,
                                  int timestampFieldsToGroup) throws IOException {

    // The parent key is copied so that sibling subtrees never share or extend one list.
    TFieldTuple subGroupKey = new TFieldTuple(new ArrayList<String>());
    if (parentGroupKey.getValuesSize() > 0) {
      subGroupKey.getValues().addAll(parentGroupKey.getValues());
    }


    TaxonomyReader tr = searcher.getTaxo();

    if (result.getNumSubResults() > 0) {

      Pair<Long, String> key = null;
      // The root (dimension 0) adds no key value; deeper multi-dimension nodes map their label to
      // a group value.
      if (dimension > 0 && result instanceof MultiDimResultNode) {
        // A null key means an empty label value or no matching bucket, and the whole subtree is
        // skipped.
        key = labelToBucketGroupKey(buckets[parentGroupKey.getValuesSize()], result.getLabel(), parentGroupTimestampInMillis, timestampFieldsToGroup);
        if (key == null) {
          return;
        } else if (key.getFirst() == null) {
          subGroupKey.addToValues(key.getSecond());
        } else {
          parentGroupTimestampInMillis = key.getFirst();
          // Timestamp levels only accumulate milliseconds until the last one, e.g. with two
          // timestamp facet fields the first level leaves the count at 1 and adds nothing, and the
          // second returns the bucket value, drops the count to 0 and appends it.
          if (--timestampFieldsToGroup == 0) { // grouping by part of timestamp complete
            subGroupKey.addToValues(key.getSecond());
          }
        }
      }

      for (FacetResultNode subResult: result.getSubResults()) {
        consumeFacetResult(subResult, params, aggregatedFields, groups, buckets, subGroupKey, dimension + 1,
            parentGroupTimestampInMillis, timestampFieldsToGroup);
      }

    } else {
      CategoryPath label = result.getLabel();
      // Leaves need exactly two label components, since labelToBucketGroupKey reads the field from
      // the first and the value from the last.
      if (label == null || label.length != 2) {
        return;
      }

      TFieldAggregationStatus status = new TFieldAggregationStatus();
      // Each select carries exactly one enabled aggregate, and the switch fills only that field of
      // the status.
      EnabledFieldBit aggrField = params.enabledAggr;
      status.setEnabledFields(AggregationFunctions.toByte(aggrField));

      switch(aggrField) {
      case COUNT:
        // The facet value is a double and the cast to int drops any fraction.
        status.setCount((int)result.getValue());
        break;
      case SUM:
        status.setSum(result.getValue());
        break;
      case SQ_SUM:
        status.setSqSum(result.getValue());
        break;
      case MAX_FIELD:
        status.setMax(result.getValue());
        break;
      case MIN_FIELD:
        status.setMin(result.getValue());
        break;
      case FIELD_SET:
        if (status.getFieldSet() == null) {
          BoundedSizeSet bss = new BoundedSizeSet(null);
          // The set is bounded by the group map's pruner.
          bss.setPruner(groups.pruner);
          status.setFieldSet(bss);
        }
        ApproximateFieldSet fieldSet = status.getFieldSet();

        if (!(fieldSet instanceof BoundedSizeSet)) {
          logger.error("Invalid status field set type " + fieldSet.getClass());
        }

        final BoundedSizeSet boundedFieldSet = (BoundedSizeSet)fieldSet;
        // Each ordinal set in the result's sparse array is resolved through the taxonomy, and its
        // last path component is added to the bounded set.
        IFieldSet fs = result.getFieldSet();
        if (!(fs instanceof BooleanSparseArray)) {
          logger.error("Invalid result field set type: " + fs.getClass());
          break;
        }

        ((BooleanSparseArray) fs).visit ( (ordinal) -> addEntryForOrdinal(tr, boundedFieldSet, ordinal));


        break;
      default:
        // Any other aggregate loads a sample value instead of a number.
        loadSample(status, result, params);
      }

      // For a timestamp leaf the key carries a value only at the last timestamp level, so leaves
      // reached earlier are dropped by the check below.
      Pair<Long, String> key = labelToBucketGroupKey(buckets[parentGroupKey.getValuesSize()], result.getLabel(), parentGroupTimestampInMillis, timestampFieldsToGroup);

      if (key == null || key.getSecond() == null) { // not matching any bucket
        return;
      }

      TFieldAggregationStatuses groupValue = new TFieldAggregationStatuses();

      // Positions follow aggregatedFields, e.g. fields [x, y] with params.fieldName y give [null,
      // status]; the nulls are later filled by collectFacetSearchResults.
      for(int i = 0; i < aggregatedFields.size(); i++) {
        if (aggregatedFields.get(i).equals(params.fieldName)) {
          groupValue.addToStatuses(status);
        } else {
          groupValue.addToStatuses(null);
        }
      }

      subGroupKey.addToValues(key.getSecond());

      TAggregationMapHelper.mergeEntry(groups, subGroupKey, groupValue, true);
    }
  }

  /**
   * Adds the last path component of a taxonomy ordinal to the set, and returns true in every case,
   * with lookup failures only logged.
   */
  private boolean addEntryForOrdinal(TaxonomyReader tr, BoundedSizeSet bss, int ordinal) {
    CategoryPath path;
    try {
      path = tr.getPath(ordinal);
    } catch (IOException e) {
      logger.error("Failed to load category path for ordinal " + ordinal, e);
      return true;
    }

    if (path == null) {
      logger.error("Failed to load category path for ordinal " + ordinal);
      return true;
    }

    bss.add(path.components[path.length - 1]);
    return true;
  }

  /**
   * For the text field the facet value is read as a document id and the sample becomes that
   * message's id tagged with this bucket; for any other field it is read as a taxonomy ordinal and
   * the sample is the last path component; IO errors leave the sample unset.
   */
  private void loadSample(TFieldAggregationStatus status,
                          FacetResultNode result,
                          FacetQueryBuilder.AggregationQueryParams.PerAggregationParam params) {
    try {
      if (params.fieldName.equals("text")) {
        int docId = (int)result.getValue();
        status.setSample(new SampleValue().setMessage(
            new StoreFieldLoader(searcher.getSearcher()).loadMsgId(docId).setBucketId(searcher.getBucketId())));
      } else {
        CategoryPath c = this.searcher.getTaxo().getPath((int)result.getValue());
        String v = c.components[c.length - 1];
        status.setSample(new SampleValue().setValue(v));
      }
    } catch (IOException e) {
      logger.error("Failed to load sample value for a group.", e);
    }
  }

  /**
   * Returns null when the label value is empty or matches no bucket, a pair of null and the bucket
   * start for non-timestamp fields, and for timestamp fields the running millisecond total paired
   * with a bucket value only at the last timestamp level.
   */
  private static Pair<Long, String> labelToBucketGroupKey(GroupBuckets buckets, CategoryPath label,
                                                          long parentGroupTimestampInMillis, int timestampFieldsToGroup) {
    String value = label.components[label.length - 1];
    if (StringUtils.empty(value)) {
      return null;
    }

    String field = label.components[0];
    if (Fields.timestampDayFieldName().equals(field)) {
      // A non-numeric label makes parseLong throw, which the consumer in collectFacetSearchResults
      // counts as an error.
      parentGroupTimestampInMillis += (Long.parseLong(value) * 86400000L);
    } else if (Fields.timestampHourFieldName().equals(field)) {
      parentGroupTimestampInMillis += (Long.parseLong(value) * 3600000L);
    } else if (Fields.timestampMinuteFieldName().equals(field)) {
      parentGroupTimestampInMillis += (Long.parseLong(value) * 60000L);
    } else if (Fields.timestampSecondFieldName().equals(field)) {
      parentGroupTimestampInMillis += (Long.parseLong(value) * 1000L);
    } else if (Fields.timestampMilliFieldName().equals(field)) {
      parentGroupTimestampInMillis += Long.parseLong(value);
    } else {
      // Non-timestamp values return here, so the timestamp bookkeeping below is not touched.
      value = buckets.getBucketStartValue(value);
      if (value == null) {
        return null;
      } else {
        return new Pair(null, value);
      }
    }

    // E.g. day 2 then hour 3 sums to 2 * 86400000 + 3 * 3600000 = 183600000 ms, and that total is
    // then mapped to its bucket start.
    if (timestampFieldsToGroup == 1) { // last level of timestamp grouping
      value = buckets.getBucketStartValue(parentGroupTimestampInMillis);
      // The bucket start string is parsed as a double and rounded, so a value like "183600000.0"
      // becomes "183600000".
      value = String.valueOf(Math.round(Double.parseDouble(value)));
      return new Pair(parentGroupTimestampInMillis, value);
    } else {
      return new Pair(parentGroupTimestampInMillis, null);
    }
  }

  /**
   * Gives a message-shaped result (no ids, no terms, zero hits) without GROUP BY; otherwise a
   * group-shaped result whose field list comes from the query's aggregate fields and whose group
   * map is empty.
   */
  public static SearchResults emptyResults(PIQLQuery piql) {
    if (piql.groupByClause == null) {
      return new SearchResults().setMessageResults(new MessageSearchResults().setMsgIds(new ArrayList<>())
                                                .setMatchingTerms(new TinySet<String>()).setTotalHits(0));
    }

    TAggregationStatusMap aggrMap = new TAggregationStatusMap();

    TinyMap<String, AggregationFunctions> fieldAggrs = PIQLQueryHelper.collectAggregateFields(piql);

    for (String f: fieldAggrs.keySet()) {
      aggrMap.addToFields(f);
    }

    aggrMap.setGroupMap(BoundedAggregationMap.newInstance(piql));

    return new SearchResults().setGroupResults(new GroupSearchResults()).setAggregationMap(aggrMap);
  }

  public AliasQueryMutator getAliasQueryMutator() {
    return aliasQueryMutator;
  }

  /**
   * Orders by descending frequency and breaks ties by ascending match text.
   */
  @SuppressWarnings("serial")
  public static final class AutoCompleteFieldResultComparatorByFreq implements Comparator<AutoCompleteFieldResult> {
    @Override
    public int compare(AutoCompleteFieldResult v1, AutoCompleteFieldResult v2) {
      if (v1.getFreq() > v2.getFreq()) {
        return -1;
      }
      else if (v1.getFreq() == v2.getFreq()) {
        return v1.getMatch().compareTo(v2.getMatch());
      }
      else {
        return 1;
      }
    }
  }

  /**
   * Shared instance used by AutoCompleteFieldPriorityQueue.
   */
  public static final AutoCompleteFieldResultComparatorByFreq TERM_FREQ_COMPARATOR;

  static {
    TERM_FREQ_COMPARATOR = new AutoCompleteFieldResultComparatorByFreq();
  }

  /**
   * Lucene's PriorityQueue keeps its least element on top and insertWithOverflow evicts it, so
   * with lessThan inverting the comparator the queue retains the highest-frequency entries, e.g.
   * with size 2 and frequencies 5, 3, 9 it ends holding 9 and 5.
   */
  @SuppressWarnings("serial")
  public static final class AutoCompleteFieldPriorityQueue extends PriorityQueue<AutoCompleteFieldResult> {

    public AutoCompleteFieldPriorityQueue(int maxSize) {
      super(maxSize);
    }

    @Override
    protected boolean lessThan(AutoCompleteFieldResult a, AutoCompleteFieldResult b) {
      return TERM_FREQ_COMPARATOR.compare(a, b) > 0;
    }

    public List<AutoCompleteFieldResult> toArraylist() {
      List<AutoCompleteFieldResult> results = new ArrayList<>();
      Object[] a = getHeapArray();
      // Lucene's heap array starts at index 1, and the list comes out in heap order rather than
      // sorted order.
      for (int i = 1; i < size() + 1; i++) { // Don't use the 0th element
        results.add((AutoCompleteFieldResult) a[i]);
      }
      return results;
    }
  }

  /**
   * Scans the named field's terms in every segment and keeps the most frequent matches up to the
   * request limit; a negative timeout disables the time check.
   */
  @Override
  public AutoCompleteFieldResults autoCompleteField(AutoCompleteFieldRequest request) throws IOException {
    AutoCompleteFieldPriorityQueue heap = new AutoCompleteFieldPriorityQueue(request.getLimit());
    String fieldName = request.getFieldName();
    String substr = request.getSubstr();
    long timeOut = request.getTimeOut();
    // Elapsed time is measured on TimeLimitingCollector's global counter, in the same units as the
    // request timeout.
    long startTime = (timeOut < 0) ? -1 : TimeLimitingCollector.getGlobalCounter().get();
    boolean timedOut = false;

    BytesRef prefix = null;
    if (request.isPrefix()) {
      // substr is used as the prefix
      prefix = new BytesRef(substr.getBytes());
    }

    // Do a full scan of all segments in the index. There's no easy way to calculate the total number of terms
    // in a segment, so we check if we've timed out after processing a term.
    // Consequently, our times out will be non-determinstic but should eventually be close to the time desired.
    for (AtomicReaderContext c : searcher.getReader().leaves()) {
      TermsEnum te = null;
      AtomicReader r = c.reader();
      Terms terms = r.fields().terms(fieldName);
      if (terms == null) {
        continue;
      }
      te = terms.iterator(te);

      BytesRef bytes = null;

      // In prefix mode seekCeil skips straight to the first term at or after the prefix, while
      // contains mode starts from the segment's first term.
      if (prefix != null) {
        if (te.seekCeil(prefix) == TermsEnum.SeekStatus.END) {
          continue;
        }
      } else {
        bytes = te.next();
        if (bytes == null) {
          continue;
        }
      }

      // Scanning continues to the end of the field even after terms stop matching the prefix,
      // since startsWith filters each term.
      do {
        String content = te.term().utf8ToString();
        boolean match;

        if (request.isPrefix()) {
          match = content.startsWith(substr);
        }
        else {
          match = content.contains(substr);
        }

        if (match) {
          // A term found in several segments is inserted once per segment with that segment's
          // docFreq.
          heap.insertWithOverflow(new AutoCompleteFieldResult(content, te.docFreq()));
        }

        if (timeOut >= 0) {
          long curTime = TimeLimitingCollector.getGlobalCounter().get();
          if (curTime - startTime >= timeOut) {
            timedOut = true;
            // The break leaves only the current segment's loop, so each remaining segment still
            // examines one term before the elapsed check stops it.
            break;
          }
        }
      }
      while (te.next() != null);
    }
    return new AutoCompleteFieldResults(heap.toArraylist(), timedOut);
  }

  @Override
  public TimeRange getTimeRange() {
    throw new UnsupportedOperationException("LogSearcher does not support time range");
  }

  @Override
  public GetIndexedFieldsResponse getIndexedFields(GetIndexedFieldsRequest req)
      throws IOException {
    // Field infos are merged across all segments; the limit is checked against the deduplicated
    // result, so a limit of 0 gives an empty list.
    FieldInfos fields = MultiFields.getMergedFieldInfos(searcher.getReader());
    TinySet<IndexedField> result = new TinySet<>();
    IndexedFieldsUtil util = new IndexedFieldsUtil();
    // Only the prefix is lowercased, and user-visible names are compared to it as they are.
    String prefix = req.isSetPrefix() ? req.getPrefix().toLowerCase() : "";
    for (FieldInfo f : fields) {
      if (result.size() >= req.getLimit()) {
        break;
      }
      IndexedField r = util.userVisibleField(f.name);
      if (r != null && r.getName().startsWith(prefix)) {
        result.add(r);
      }
    }
    return new GetIndexedFieldsResponse(new ArrayList<>(result));
  }

  @Override
  public RetrieveMessagesResponse retrieveMessages(RetrieveMessagesRequest req)  {
    throw new UnsupportedOperationException("LogSearcher does not support retrieving log messages");
  }

  @Override
  public RetrieveLogSegmentResponse retrieveLogSegment(RetrieveLogSegmentRequest req) {
    throw new UnsupportedOperationException("LogSearcher does not support retrieving log segment");
  }

  @Override
  public FollowupResults getMoreResults(MoreResultsRequest request, long waitMillis) {
    throw new UnsupportedOperationException("LogSearcher does not support partial search result");
  }

  @Override
  public List<QueryStatus> listQueries() {
    throw new UnsupportedOperationException("LogSearcher does not support listing queries");
  }

  @Override
  public void cancel(String requestToken) {
    // Cancellation is read through LogSearchWorkerCancellationManager rather than through this
    // searcher.
    throw new UnsupportedOperationException("LogSearcher does not support cancelling query");
  }

  @Override
  public boolean isCancelled(String requestToken) {
    throw new UnsupportedOperationException("LogSearcher does not support checking if the query is cancelled");
  }

  public PartialQueryResultManager getPartialResultManager() {
    return partialResultManager;
  }

  /**
   * Skips caching when there is no cache or key, when the results are not valid for caching, or
   * when the token has been cancelled; then serializes the value and refuses entries above
   * MAX_CACHE_VALUE_SIZE.
   */
  protected void putToCache(QueryResultsKey key, SearchResults results, int resultsTo,
                         String requestToken) throws IOException {
    if (queryCache == null || key == null) {
      return; // no caching setup done or not cache worthy.
    }
    if (!ErrorUtils.validForCache(results) || LogSearchWorkerCancellationManager.getInstance().isCancelled(requestToken)) {
      return; // Not cache worthy
    }
    // Fewer ids than requested means the list is complete, e.g. resultsTo 100 with 40 ids is
    // stored with Integer.MAX_VALUE.
    if (results.isSetMessageResults() && results.getMessageResults().getMsgIdsSize() < resultsTo) {
      resultsTo = Integer.MAX_VALUE;
    }
    QueryResultsValue value = new QueryResultsValue(results, resultsTo);
    QueryResultsCacheValue cacheValue = null;
    try {
      // Serialization happens here, so later changes to results do not alter the cached bytes.
      cacheValue = new QueryResultsCacheValue(value);
    } catch (TException e) {
      logger.error("Failed to serialize cache entry for " + key, e);
      return;
    }
    if (cacheValue.results.length > MAX_CACHE_VALUE_SIZE) {
      logger.warn("Could not insert query results for query [" + key.query + "] in cache. " +
          "Entry too fat: " + cacheValue.results.length + " bytes");
      return;
    }
    try {
      // A failed put is counted on the cache instead of failing the search.
      queryCache.put(new QueryResultsCacheKey(key), cacheValue);
    } catch (RuntimeException e) {
      // Just be graceful about failing to insert a cache entry
      queryCache.markPutError();
    }
  }
}
