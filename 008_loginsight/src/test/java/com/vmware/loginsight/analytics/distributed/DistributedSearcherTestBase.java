/*
 * Test base that runs a real DistributedLogSearcher over in-process workers. Each worker is a
 * DelegateWorkerStub that wraps a MultiLogSearcher on its own RAMIndexStore. A mocked membership
 * reader and a mocked client factory route the searcher to those stubs. Subclasses call
 * setUpSearchers first, then put data on workers with indexMessagesOnWorker and query through
 * searcher or getIterativeHandler. indexStores is static so the static indexing helper can reach
 * it, and each setUpSearchers call replaces it. tearDown stops each worker's searcher and the
 * query executor.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.LogAnalyticsTestBase;
import com.vmware.loginsight.analytics.FollowupResults;
import com.vmware.loginsight.analytics.ILogSearcher;
import com.vmware.loginsight.analytics.ISearchResultsMutator;
import com.vmware.loginsight.analytics.LogSearcherTestBase;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MoreResultsRequest;
import com.vmware.loginsight.analytics.MultiLogSearcher;
import com.vmware.loginsight.analytics.PartialQueryResultManager;
import com.vmware.loginsight.analytics.QueryStatus;
import com.vmware.loginsight.analytics.RetrieveLogSegmentRequest;
import com.vmware.loginsight.analytics.RetrieveLogSegmentResponse;
import com.vmware.loginsight.analytics.RetrieveMessagesRequest;
import com.vmware.loginsight.analytics.RetrieveMessagesResponse;
import com.vmware.loginsight.analytics.SchemaDiscoveryCandidateBucketSelector;
import com.vmware.loginsight.analytics.SearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.TimestampFieldComparator;
import com.vmware.loginsight.cluster.IClusterMembershipReader;
import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.ILicenseCapabilities;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.indexing.IndexStore;
import com.vmware.loginsight.indexing.Indexer;
import com.vmware.loginsight.indexing.RAMIndexStore;
import com.vmware.loginsight.indices.IndicesManager;
import com.vmware.loginsight.repository.RepositoryReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.thrift.TException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public abstract class DistributedSearcherTestBase extends LogAnalyticsTestBase {

    protected DistributedLogSearcher searcher;
    protected Random random;

    protected static List<IndexStore> indexStores;
    protected List<BaseWorkerTestStub> workerStubs;

    protected ThreadPoolExecutor executor;
    /**
     * A random token for this test instance, passed to the master handler as its node token.
     */
    protected String nodeToken = UUID.randomUUID().toString();

    @BeforeClass
    public static void setUpTestCase() throws Exception {
        // Resets static caches once per test class, before any searcher is built.
        TimestampFieldComparator.resetFieldCache();
        RepositoryReader.initCache(new RepositoryConfig());
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();

        LoggingConfig.configForConsoleLogging(Level.INFO);

        this.searcher = null;
        this.random = new Random();
        // A static setting, so it applies to every search service in the JVM, not just this test.
        AbstractLogSearchService.messagesResultLimit = 20000;
        // No core threads and a SynchronousQueue: each task takes an idle thread or starts a new
        // one, with no upper bound. Idle threads end after 60 seconds.
        this.executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new NamedThreadFactory("DistributedQueryThreads"));
    }

    @After
    public void tearDown() throws Exception {
        if (this.workerStubs != null) {
            for (final BaseWorkerTestStub stub : this.workerStubs) {
                ((DelegateWorkerStub) stub).stop();
            }
        }
        if (this.executor != null) {
            // shutdownNow interrupts query threads that are still running.
            this.executor.shutdownNow();
        }
    }

    protected void setUpSearchers(final int nSearchers) throws Exception {
        setUpSearchers(nSearchers, false);
    }

    protected void setUpSearchers(final int nSearchers, final boolean randomDelay) throws Exception {
        setUpSearchers(nSearchers, randomDelay, new SearcherConfig(), false, null);
    }

    /**
     * When latch is not null, every setResultComplete call blocks until the test counts the latch
     * down, which keeps queries unfinished for as long as a test needs.
     */
    protected void setUpSearchers(final int nSearchers, final boolean randomDelay,
            SearcherConfig config, boolean useQueryCache, final CountDownLatch latch)
            throws Exception {
        // Store i backs worker stub i, and indexMessagesOnWorker uses that same order.
        indexStores = new ArrayList<IndexStore>(nSearchers);
        for (int s = 0; s < nSearchers; s++) {
            indexStores.add(new RAMIndexStore());
        }
        this.workerStubs = new ArrayList<BaseWorkerTestStub>();
        for (final IndexStore store : indexStores) {
            LICacheConfig.CacheDefine cacheConfig = useQueryCache ? makeCacheConfig() : null;
            final BaseWorkerTestStub stub;
            // With randomDelay, about half the workers sleep 0 to 499 ms before each initial
            // search, and the rest never sleep.
            if (randomDelay && !this.random.nextBoolean()) {
                stub = new DelegateWorkerStub(store, this.random.nextInt(500), cacheConfig, config);
            } else {
                stub = new DelegateWorkerStub(store, 0, cacheConfig, config);
            }
            this.workerStubs.add(stub);
        }
        final Pair<IClusterMembershipReader, ISearchWorkerClientFactory> pair
                = mockMembershipAndFactory(this.workerStubs);
        this.searcher = new DistributedLogSearcher(config,
                pair.getFirst(), pair.getSecond(),
                Mockito.mock(ISearchMasterClientFactory.class), this.executor) {
            private int numGetMoreResultsInvoked = 0;
            @Override
            public FollowupResults getMoreResults(final MoreResultsRequest request, final long waitMillis) {
                try {
                    // The first getMoreResults call runs at once, and each later call first sleeps
                    // 0 to 199 ms.
                    if (this.numGetMoreResultsInvoked > 0) {
                        // To add a bit of non-determinism.
                        Thread.sleep(DistributedSearcherTestBase.this.random.nextInt(200));
                    }
                    this.numGetMoreResultsInvoked ++;
                } catch (InterruptedException e) {
                }
                return super.getMoreResults(request, waitMillis);
            }
            @Override
            protected void setResultComplete(String token) {
                if (latch != null) {
                    try {
                        // An interrupt ends the wait, and the result is then marked complete.
                        latch.await();
                    } catch (InterruptedException e) {
                    }
                }
                super.setResultComplete(token);
            }
        };
    }

    /**
     * Returns a master handler that polls instead of blocking when waitMillis is Long.MAX_VALUE.
     * It starts the search with a 1 ms wait, then asks for more results with 1 ms waits until
     * isMoreToFollow is false. Between polls it asserts that total hits, or total groups for group
     * queries, never go down. Any other wait is passed straight through.
     */
    protected LogSearchMasterThriftHandler getIterativeHandler() {
        return new LogSearchMasterThriftHandler(this.nodeToken, this.searcher, mockMutator(), mockLicenseReader()) {
            @Override
            public SearchResults search(MasterSearchRequest request, long waitMillis) {
                if (waitMillis != Long.MAX_VALUE) {
                    return super.search(request, waitMillis);
                }
                long slowerWaitMillis = 1L;
                request = new MasterSearchRequest(request);
                SearchResults results = super.search(request, slowerWaitMillis),
                              newerResults;
                while (results.isMoreToFollow()) {
                    newerResults = super.getMoreResults(new MasterMoreResultsRequest()
                            .setRoutingToken(results.getRoutingToken())
                            .setTerminate(false), slowerWaitMillis);
                    // Message results are absent for group queries, so groups are compared
                    // instead.
                    if (newerResults.getMessageResults() != null) {
                        Assert.assertTrue(newerResults.getMessageResults().getTotalHits() >= results.getMessageResults().getTotalHits());
                    } else {
                        Assert.assertTrue(newerResults.getGroupResults().getTotalGroups() >= results.getGroupResults().getTotalGroups());
                    }
                    results = newerResults;
                }
                return results;
            }
        };
    }

    protected String nextRequestToken() {
        return LogSearchMasterTokenGenerator.next();
    }

    /**
     * worker is 1-based, so worker 1 writes to indexStores.get(0). b gives the bucket number.
     * setUpSearchers must have run first.
     */
    protected static Indexer indexMessagesOnWorker(final int worker, final int b, final String... messages)
            throws Exception {
        BucketId bucketId = newBucketId(b);
        Pair<Long, List<LogMessage>> parsedMsgsOffset = parseMessages(bucketId, messages);
        return indexMessages(indexStores.get(worker-1), bucketId, 1, Arrays.asList(parsedMsgsOffset));
    }

    /**
     * A mutator that returns each SearchResults unchanged.
     */
    private ISearchResultsMutator mockMutator() {
        ISearchResultsMutator mock = Mockito.mock(ISearchResultsMutator.class);
        Mockito.when(mock.mutate(Matchers.any(SearchResults.class))).thenAnswer(new Answer<SearchResults>() {
            @Override
            public SearchResults answer(InvocationOnMock invocation)
                    throws Throwable {
                Object[] args = invocation.getArguments();
                return (SearchResults) args[0];
            }
        });
        return mock;
    }

    private ILicenseCapabilities mockLicenseReader() {
        ILicenseCapabilities mock = Mockito.mock(ILicenseCapabilities.class);
        // Only the QUERY capability is stubbed, so every other capability answers with Mockito's
        // default of false.
        Mockito.when(mock.isLicensedFor(SystemLicenseState.LicenseCapability.QUERY)).thenReturn(true);
        return mock;
    }

    /**
     * Each stub gets a node whose random name is both its host and its token, on port 1111 and
     * marked CONNECTED. The factory returns that stub for that node at any timeout, matched
     * through StrataNodeInfo equality.
     */
    protected Pair<IClusterMembershipReader, ISearchWorkerClientFactory> mockMembershipAndFactory(
            final List<BaseWorkerTestStub> stubs) {
        final ISearchWorkerClientFactory mockFactory = Mockito.mock(ISearchWorkerClientFactory.class);
        final IClusterMembershipReader mockMembership = Mockito.mock(IClusterMembershipReader.class);
        final List<StrataNodeInfo> nodes = new ArrayList<StrataNodeInfo>();
        for (BaseWorkerTestStub stub : stubs) {
            final String name = UUID.randomUUID().toString();
            final StrataNodeInfo n = new StrataNodeInfo(name, 1111).setToken(name).setStatus(StrataNodeStatus.CONNECTED);
            nodes.add(n);
            Mockito.when(mockFactory.getWorkerStub(Matchers.eq(n), Matchers.anyInt())).thenReturn(stub);
        }
        // shuffled reorders nodes in place and returns the same list, so nodes.get(0) below is a
        // random worker, and that worker becomes the self node.
        Mockito.when(mockMembership.getClusterNodes()).thenReturn(shuffled(nodes));
        if (nodes.size() > 0) {
            Mockito.when(mockMembership.getSelfNode()).thenReturn(nodes.get(0));
        } else {
            // With no workers, the self node is a separate node named "master".
            Mockito.when(mockMembership.getSelfNode()).thenReturn(
                    new StrataNodeInfo("master", 1111).setToken("master").setStatus(StrataNodeStatus.CONNECTED));
        }
        return new Pair<IClusterMembershipReader, ISearchWorkerClientFactory>(mockMembership, mockFactory);
    }

    private <T> List<T> shuffled(final List<T> orig) {
        Collections.shuffle(orig);
        return orig;
    }

    protected static class DelegateWorkerStub extends BaseWorkerTestStub {
        /**
         * Shared across all tests in the JVM, so stub names go on rising: worker-0, worker-1, and
         * so on.
         */
        private static final AtomicInteger COUNTER = new AtomicInteger(0);
        private final LogSearchWorkerService.LogSearchThriftHandler delegate;
        private final PartialQueryResultManager partialResultManager;
        private final int delay;
        private final int serialNum;
        public DelegateWorkerStub(final IndexStore store, final int delay) throws Exception {
            this(store, delay, null);
        }
        public DelegateWorkerStub(final IndexStore store, final int delay, LICacheConfig.CacheDefine cacheDefine)
                throws Exception {
            this(store, delay, cacheDefine, new SearcherConfig());
        }
        public DelegateWorkerStub(final IndexStore store, final int delay, LICacheConfig.CacheDefine cacheDefine,
                SearcherConfig searcherConfig) throws Exception {
            this.serialNum = COUNTER.getAndIncrement();

            final IndicesManager indicesManager = new IndicesManager(store, repoReader,
                    new ArrayList<>(), Integer.MAX_VALUE);
            this.partialResultManager = LogSearcherTestBase.newWorkerPartialResultManager();
            final ILogSearcher searcher = new MultiLogSearcher(indicesManager,
                    null, this.partialResultManager, searcherConfig, cacheDefine,
                    null, null, new SchemaDiscoveryCandidateBucketSelector());
            this.delegate = new LogSearchWorkerService.LogSearchThriftHandler(searcher, repoReader, null);
            this.delay = delay;
        }
        @Override
        public SearchResults doSearch(SearchRequest request, long waitMillis)
                throws TException {
            try {
                // The delay applies only to the initial search, not to follow-up or retrieval
                // calls.
                if (this.delay > 0) {
                    Thread.sleep(this.delay);
                }
            } catch (InterruptedException e) {
                // An interrupt during the delay is reported as a TException, the way a failed
                // worker call would be.
                throw new TException(e);
            }
            return this.delegate.search(request, waitMillis);
        }
        @Override
        public SearchResults getMoreResults(MoreResultsRequest request, long waitMillis) throws TException {
            return this.delegate.getMoreResults(request, waitMillis);
        }
        @Override
        public RetrieveMessagesResponse retrieveMessages(RetrieveMessagesRequest req) throws TException {
            try {
                return this.delegate.retrieveMessages(req);
            } catch (Exception e) {
                throw new TException(e);
            }
        }
        @Override
        public RetrieveLogSegmentResponse retrieveLogSegment(RetrieveLogSegmentRequest req) {
            return this.delegate.retrieveLogSegment(req);
        }
        @Override
        public List<QueryStatus> listQueries() throws TException {
            try {
                return this.delegate.listQueries();
            } catch (Exception e) {
                throw new TException(e);
            }
        }
        @Override
        public String toString() {
            return "worker-" + this.serialNum;
        }
        public void stop() {
            // Called from tearDown to stop this worker's underlying searcher.
            this.delegate.logSearcher.stop();
        }
    }

}
