/*
 * Shared fixture for tests of MultiLogSearcher. The setUpSearcher overloads fill in defaults and
 * build an IndicesManager plus an anonymous searcher subclass that records, for each search call,
 * which index buckets were searched and every finalized-time-range progress value; setUp clears
 * these records and tearDown stops the searcher. The runQuery helpers issue requests with fresh
 * tokens, and the fake query builders produce message and count queries spanning a given number of
 * hour buckets. DelayInjectedPartialResultEntry adds a one-second pause on completion.
 */
package com.vmware.loginsight.analytics;

import com.google.common.util.concurrent.Uninterruptibles;
import com.vmware.loginsight.LogAnalyticsTestBase;
import com.vmware.loginsight.analytics.collections.TopElementsStore;
import com.vmware.loginsight.analytics.collections.TopElementsString;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerTokenGenerator;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indices.IndicesManager;
import com.vmware.loginsight.ingestion.partitioning.DataPartition;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.repository.RepositoryReader;
import com.vmware.loginsight.services.logging.ClientInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

public class MultiLogSearcherTestBase extends LogAnalyticsTestBase {

  protected MultiLogSearcher searcher;

  // Records all buckets used during actual query execution
  protected final List<BucketId> indexBucketsUsed = new ArrayList<>();
  /**
   * Progress values returned by updateFinalizedTimeRange during the latest search, in call order.
   */
  protected final List<QueryProgress> progressHistory = new ArrayList<>();
  /**
   * Assigned in setUpTestCase from an hour-based seed, so runs within the same hour draw the same
   * sequence.
   */
  protected static Random RAND;

  protected static final BucketId BUCKET1 = newBucketId(1);
  protected static final BucketId BUCKET2 = newBucketId(2);
  protected static final BucketId BUCKET3 = newBucketId(3);
  protected static final BucketId BUCKET4 = newBucketId(4);

  /**
   * A default-constructed config shared by every searcher built here.
   */
  protected static final SearcherConfig DEFAULT_SEARCHER_CONFIG = new SearcherConfig();

  /**
   * The seed is the number of whole hours since the epoch, and RAND is set before the parent class
   * setup runs.
   */
  @BeforeClass
  public static void setUpTestCase() throws Exception {
    // Seed changes once per hour and is printed
    long seed = System.currentTimeMillis() / 1000 / 3600;
    System.err.println("seed="+seed);
    RAND = new Random(seed);
    LogAnalyticsTestBase.setUpTestCase();
  }

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    // Resets the comparator's field cache along with the recorded lists, so nothing from a
    // previous test carries over.
    TimestampFieldComparator.resetFieldCache();
    indexBucketsUsed.clear();
    progressHistory.clear();
  }

  @After
  public void tearDown() {
    // The searcher is null when a test never called setUpSearcher.
    if (searcher != null) {
      searcher.stop();
    }
  }

  /**
   * The overload chain defaults to no cache, no indexers, a null top-query store and no
   * partitions.
   */
  protected void setUpSearcher(IndexStore indexStore) throws Exception {
    setUpSearcher(indexStore, false);
  }

  protected void setUpSearcher(IndexStore indexStore, boolean useCache) throws Exception {
    setUpSearcher(indexStore, useCache, new ArrayList<>());
  }

  protected void setUpSearcher(IndexStore indexStore, boolean useCache, List<Indexer> indexers) throws Exception {
    setUpSearcher(indexStore, useCache, indexers, null);
  }

  protected void setUpSearcher(
      IndexStore indexStore, boolean useCache, List<Indexer> indexers, TopElementsStore<TopElementsString> topPiqlQueries)
      throws Exception {
    setUpSearcher(indexStore, useCache, indexers, topPiqlQueries, new ArrayList<>());
  }

  protected void setUpSearcher(
      IndexStore indexStore, boolean useCache, List<Indexer> indexers, TopElementsStore<TopElementsString> topPiqlQueries, List<DataPartition> partitions)
      throws Exception {
    IndicesManager indicesManager = new IndicesManager(indexStore, new RepositoryReader(repoStore), indexers,
        Integer.MAX_VALUE, partitions);

    LICacheConfig.CacheDefine cacheConfig = null;
    // When requested, the cache has a zero on-disk size and is not persistent; otherwise null is
    // passed.
    if (useCache) {
      cacheConfig = new LICacheConfig.CacheDefine("MultiLogSearcherTestCase");
      cacheConfig.setMaxSizeOnDiskMB(0);
      cacheConfig.setPersistent(false);
    }
    // alwaysValid lets every bucket through validation.
    searcher = new MultiLogSearcher(indicesManager, IndexBucketValidator.alwaysValid(), DEFAULT_SEARCHER_CONFIG, cacheConfig, topPiqlQueries, null) {

      @Override
      public SearchResults search(QueryRequest req, long maxTimeout) {
        indexBucketsUsed.clear();
        progressHistory.clear();
        return super.search(req, maxTimeout);
      }

      @Override
      protected void useSearcher(IndexDirectorySearcher searcher) {
        // Records each searched bucket in order, duplicates included.
        indexBucketsUsed.add(searcher.getBucketId());
      }

      @Override
      protected QueryProgress updateFinalizedTimeRange(String token, TimeRange tr) {
        QueryProgress p = super.updateFinalizedTimeRange(token, tr);
        progressHistory.add(p);
        return p;
      }

    };
  }

  /**
   * Partial result entry whose setComplete(true) sleeps one second after marking completion,
   * holding up the caller; copies made by duplicateEntry and freshClone keep this behaviour.
   */
  protected static class DelayInjectedPartialResultEntry extends PartialQueryResultEntry {

    DelayInjectedPartialResultEntry(String piql) {

      // Requests results 1 to 2, non-accumulative, with the status timed from now, no client and a
      // quantaTotal of 1.0.
      super(
          new SearchRequest().setQuery(piql).setResultsFrom(1).setResultsTo(2),
          false,
          new QueryStatusInfo(System.currentTimeMillis()),
          (ClientInfo)null,
          1.0);
    }

    DelayInjectedPartialResultEntry(SearchRequest request,
                                    boolean accumulative,
                                    QueryStatusInfo queryStatus,
                                    ClientInfo clientInfo,
                                    double quantaTotal) {
      super(request, accumulative, queryStatus, clientInfo, quantaTotal);
    }

    DelayInjectedPartialResultEntry(SearchRequest request,
                                    PIQLQuery piql,
                                    boolean accumulative,
                                    QueryStatusInfo queryStatus,
                                    ClientInfo clientInfo,
                                    double quantaTotal,
                                    Object resultMutex) {
      super(request, piql, accumulative, queryStatus, clientInfo, quantaTotal, resultMutex);
    }

    @Override
    public void setComplete(boolean complete) {
      super.setComplete(complete);
      if (complete) {
        // Sleeps the full second even if the thread is interrupted.
        Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
      }
    }

    @Override
    public PartialQueryResultEntry duplicateEntry() {
      // The copy shares the same result object and carries over the counters, completion flags and
      // finalized time range.
      PartialQueryResultEntry dup = new DelayInjectedPartialResultEntry(request, accumulative, queryStatus, clientInfo, quantaTotal);
      dup.result = result;
      dup.count = count;
      dup.complete = complete;
      dup.consumed = consumed;
      dup.quantaDone = quantaDone;
      dup.finalizedTimeRange = finalizedTimeRange;
      return dup;
    }

    @Override
    protected PartialQueryResultEntry freshClone() {
      // Same configuration and mutex, but none of the result state that duplicateEntry copies.
      return new DelayInjectedPartialResultEntry(request, piql, accumulative, queryStatus, clientInfo, quantaTotal, resultMutex);
    }

  }

  protected String nextRequestToken() {
    return LogSearchWorkerTokenGenerator.next();
  }

  /**
   * Without a topK, Integer.MAX_VALUE is used; every search gets Long.MAX_VALUE as its timeout.
   */
  protected SearchResults runQuery(String query) throws Exception {
    return runQuery(query, Integer.MAX_VALUE, (ClientInfo)null);
  }

  protected SearchResults runQuery(String query, int topK) throws Exception {
    return runQuery(query, topK, (ClientInfo)null);
  }

  protected SearchResults runQuery(String query, ClientInfo clientInfo) throws Exception {
    return runQuery(query, Integer.MAX_VALUE, clientInfo);
  }

  protected SearchResults runQuery(String query, int topK, ClientInfo nullableClientInfo) throws Exception {
    String token = nextRequestToken();
    SearchResults r = searcher.search(new QueryRequest(query,
        token, 1, topK, 0, nullableClientInfo), Long.MAX_VALUE);
    // The token is attached to the result so a test can refer to the query afterwards.
    r.setRequestToken(token);
    return r;
  }

  /**
   * Returns only the token and discards the results; passes 10 where runQuery passes topK.
   */
  protected String runQueryWithPriority(String query, int priority) throws Exception {
    String token = nextRequestToken();
    searcher.search(new QueryRequest(query,
        token, 1, 10, priority, (ClientInfo)null), Long.MAX_VALUE);
    return token;
  }

  /**
   * The upper time bound is the given number of hours in milliseconds, less one second; 2 buckets
   * give 7,199,000. The product is computed in int before widening to long, so it stays exact only
   * up to 596 buckets.
   */
  protected String generateFakeMQ(int buckets) {
    long timeTo = buckets * 3600 * 1000 - 1000;
    return "SELECT m FROM text:\"t\" & timestamp>0 & timestamp<" + timeTo + " AS m";
  }

  /**
   * Same time span as generateFakeMQ, but counts the matches grouped by field0.
   */
  protected String generateFakeAQ(int buckets) {
    long timeTo = buckets * 3600 * 1000 - 1000;
    return "SELECT COUNT(m) FROM text:\"t\" & timestamp>0 & timestamp<" + timeTo + " AS m GROUP BY m.field0";
  }
}
