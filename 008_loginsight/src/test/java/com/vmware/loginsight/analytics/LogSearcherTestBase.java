/*
 * A base class for searcher tests. It indexes messages into the default bucket, rebuilds a
 * LogSearcher on a one-thread pool, runs PIQL queries directly, and reads grouped aggregation
 * values back out of the results. Each refresh stops the previous searcher and pool before
 * creating new ones, and tearDown stops whatever is left. Each query is registered with the
 * partial-result manager under a fresh token before searching. The aggregate getters all go
 * through one lookup that maps a group's values and a field name to its status.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.LogAnalyticsTestBase;
import com.vmware.loginsight.analytics.scheduler.LogSearcherThreadPool;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerTokenGenerator;
import com.vmware.loginsight.indices.IndexBucket;
import com.vmware.loginsight.ingestion.InvalidBucketException;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;

public abstract class LogSearcherTestBase extends LogAnalyticsTestBase {

    /**
     * A bucket spanning every timestamp from 0 to Long.MAX_VALUE, used as the searcher's default
     * bucket.
     */
    protected static final IndexBucket DEFAULT_INDEX_BUCKET = new IndexBucket(DEFAULT_BUCKET, new TimeRange(0L, Long.MAX_VALUE), -1L);

    protected LogSearcher searcher = null;
    protected LogSearcherThreadPool logSearcherThreadPool;
    protected MessageLoader loader;


    @BeforeClass
    public static void setUpTestCase() throws Exception {
        LogAnalyticsTestBase.setUpTestCase();
        // Resets the timestamp comparator's field cache once per test class, before any test in it
        // runs.
        TimestampFieldComparator.resetFieldCache();
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
    }

    @After
    public void tearDown() {
        // Both the searcher and the pool may still be null when a test never called refresh.
        if (searcher!=null)
            searcher.stop();
        if (logSearcherThreadPool != null)
            logSearcherThreadPool.shutdown();
    }

    public static final class AutoCompleteFieldResultComparatorByField implements Comparator<AutoCompleteFieldResult> {

        public AutoCompleteFieldResultComparatorByField() {
        }

        public int compare(AutoCompleteFieldResult v1, AutoCompleteFieldResult v2) {
            // Orders autocomplete results by their match text in natural order.
            return v1.getMatch().compareTo(v2.getMatch());
        }
    }

    /**
     * Indexes into the default bucket, then rebuilds the pool and the searcher through refresh.
     */
    protected void indexAndRefresh(String... messages) throws Exception {
        indexMessages(DEFAULT_BUCKET, 1, messages);
        refresh();
    }

    /**
     * Stops the old searcher and pool first. It then builds a fresh one-thread pool whose
     * partial-result manager never cancels, and a searcher bound to that pool using the given
     * parser factory.
     */
    protected void refresh(LogQueryParserFactory logQueryParserFactory) throws Exception {
        if (searcher != null)
            searcher.stop();
        if (logSearcherThreadPool != null)
            logSearcherThreadPool.shutdown();
        logSearcherThreadPool = new LogSearcherThreadPool(1);
        logSearcherThreadPool.setPartialResultManager(newWorkerPartialResultManager());
        newLogSearcher(logQueryParserFactory);
    }

    protected void refresh() throws Exception {
        refresh(new LogQueryParserFactory());
    }
    
    /**
     * Runs with a limit of 100 results. If the first returned message has no content, content is
     * loaded for the whole id list through the loader.
     */
    protected SearchResults query(String query) throws InvalidBucketException {
    	SearchResults r = runQuery(query, 100);
    	if (r.getMessageResults()!=null && r.getMessageResults().getMsgIdsSize() > 0 && r.getMessageResults().getMsgIds().get(0).getMsgContent() == null) {
    		loader.load(r.getMessageResults().getMsgIds());
    	}
    	return r;
    }
    
    public void newLogSearcher(LogQueryParserFactory logQueryParserFactory) throws IOException {
        // The loader reads the default bucket and accepts every index bucket as valid.
        loader = new MessageLoader(repoReader, DEFAULT_BUCKET, IndexBucketValidator.alwaysValid(), null);
        // Requires logSearcherThreadPool to be set already, as refresh does; the searcher shares
        // the pool's partial-result manager.
        searcher = new LogSearcher(logSearcherThreadPool, new IndexDirectorySearcher(indexDir), repoReader, null, 
        		logSearcherThreadPool.getPartialResultManager(), null, DEFAULT_INDEX_BUCKET, PIQL_PARSER_FACTORY.create(), logQueryParserFactory, null);
    }
    
    public void newLogSearcher() throws IOException {
    	newLogSearcher(new LogQueryParserFactory());
    }
    
    /**
     * Each key is a comma-separated list of group values, so "a,b" becomes the tuple (a, b). The
     * result must hold exactly as many groups as keys given, and each key must be present.
     */
    public static void assertGroupKeys(SearchResults r, String... keys) {
    	Assert.assertEquals(keys.length, r.getAggregationMap().getGroupMap().keySet().size());
    	for (String k : keys) {
        	TFieldTuple key = new TFieldTuple();
        	for (String v : k.split(",")) {
        		key.addToValues(v);
        	}
    		Assert.assertTrue(r.getAggregationMap().getGroupMap().containsKey(key));
    	}
    }

    public static long getCountByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	// An aggregate is read only if its bit, at its EnabledFieldBit ordinal, is set in the
        	// enabled mask; for example, ordinal 2 tests mask & 4. If the bit is not set, or the
        	// group or field is missing, Long.MIN_VALUE is returned.
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.COUNT.ordinal())) != 0) {
        		return status.getCount();
        	}
        }
    	return Long.MIN_VALUE;
    }

    public static String getSampleFieldByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	// Returns null when the group, the field or the SAMPLE bit is missing.
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.SAMPLE.ordinal())) != 0) {
        		return status.getSample().getValue();
        	}
        }
    	return null;
    }

    public static MessageIdTimestamp getSampleMessageByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.SAMPLE.ordinal())) != 0) {
        		return status.getSample().getMessage();
        	}
        }
    	return null;
    }
    
    
    protected static long getUcountByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.FIELD_SET.ordinal())) != 0) {
        		ApproximateFieldSet afs = status.getFieldSet();
                // When an estimator is present, the count is the approximate size of a
                // BoundedSizeSet wrapping that estimator; otherwise it is the exact hash set size.
                // Missing data yields Integer.MIN_VALUE, widened to long.
                if (afs.isSetEstimator()) {
                	BoundedSizeSet bss = new BoundedSizeSet(null);
                    bss.setEstimator(afs.getEstimator());
                    return bss.size();
                } else {
                	return status.getFieldSet().getHashSet().size(); 
                }
        	}
        }
    	return Integer.MIN_VALUE;
    }
    
    static Set<String> getFieldSetByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.FIELD_SET.ordinal())) != 0) {
        		// Returns the raw hash set, or null when the group, the field or the FIELD_SET bit
        		// is missing.
        		return status.getFieldSet().getHashSet(); 
        	}
        }
    	return null;
    }
    
    protected static double getSumByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	// This getter and the other double getters return NaN when the group, the field or the
        	// bit is missing, so tests must check with Double.isNaN.
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.SUM.ordinal())) != 0) {
        		return status.getSum();
        	}
        }
    	return Double.NaN;
    }
    
    static double getSqSumByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.SQ_SUM.ordinal())) != 0) {
        		return status.getSqSum();
        	}
        }
    	return Double.NaN;
    }
    

    protected static double getMaxByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.MAX_FIELD.ordinal())) != 0) {
        		return status.getMax();
        	}
        }
    	return Double.NaN;
    }

    protected static double getMinByGroup(SearchResults r, String field, String... fieldValues) {
    	TFieldAggregationStatus status = locateAggregationStatus(r, field, fieldValues);
        if (status != null) {
        	if ((status.getEnabledFields() & (1 << EnabledFieldBit.MIN_FIELD.ordinal())) != 0) {
        		return status.getMin();
        	}
        }
    	return Double.NaN;
    }

    
    public static PartialQueryResultManager newWorkerPartialResultManager() {
        return new PartialQueryResultManager("Worker") {
            @Override
            public boolean isCancelled(String token) {
                // Always returns false, so no test query is cut short by cancellation.
                return false;
            }
        };
    }

    static SearchResults runQuery(LogSearcher searcher, String query, int topK) {
        String token = LogSearchWorkerTokenGenerator.next();
        SearchRequest req = new SearchRequest().setRequestToken(token)
                                               .setQuery(query)
                                               .setResultsFrom(1)
                                               .setResultsTo(topK);
        // Registers a partial-result entry keyed by a fresh token, then searches with
        // Long.MAX_VALUE as the second argument, requesting results 1 to topK. The token is copied
        // onto the result so callers can finish the query.
        searcher.partialResultManager.insertEntry(new PartialQueryResultEntry(req,
                                                                              true,
                                                                              new QueryStatusInfo(System.currentTimeMillis()),
                                                                              null,
                                                                              1.0),
                                                  token);
        SearchResults res = searcher.search(new QueryRequest(req), Long.MAX_VALUE);
        res.setRequestToken(token);
        return res;
    }

    protected SearchResults runQuery(String query, int topK) {
        SearchResults r = runQuery(searcher, query, topK);
        // Tells the pool the query is finished, using the token stored on the result.
        logSearcherThreadPool.finishQuery(r.getRequestToken());
        return r;
    }

    SearchResults runQueryWithErrorCheck(String query, int topK) {
        String token = LogSearchWorkerTokenGenerator.next();
        SearchRequest req = new SearchRequest().setRequestToken(token)
                                               .setQuery(query)
                                               .setResultsFrom(1)
                                               .setResultsTo(topK);
        searcher.partialResultManager.insertEntry(new PartialQueryResultEntry(req,
                                                                              true,
                                                                              new QueryStatusInfo(System.currentTimeMillis()),
                                                                              null,
                                                                              1.0),
                                                  token);
        // The direct return value is ignored. The result is instead read back from the
        // partial-result manager's entry for this token, and then the query is finished on the
        // pool.
        searcher.search(new QueryRequest(req), Long.MAX_VALUE);
        SearchResults res = searcher.partialResultManager.peekResult(token).getCurrentResult();
        logSearcherThreadPool.finishQuery(token);
        return res;
    }

    /**
     * Builds the group key from fieldValues in order and finds that group. It then takes the
     * status at the position of field in the aggregation field list, because statuses are stored
     * in that same order. For example, fields [count, x] with field x picks statuses index 1.
     * Returns null if the group or the field is absent.
     */
    private static TFieldAggregationStatus locateAggregationStatus(SearchResults r, String field, String... fieldValues) {
    	TFieldTuple groupKey = new TFieldTuple();
    	for (String v : fieldValues) {
    		groupKey.addToValues(v);
    	}
    	List<String> fields = r.getAggregationMap().getFields();
    	Map<TFieldTuple, TFieldAggregationStatuses> groups = r.getAggregationMap().getGroupMap();
    	TFieldAggregationStatuses statuses = groups.get(groupKey);
    	if (statuses==null) {
    		return null;
    	}
        TFieldAggregationStatus status = null;
        for (int i=0; i < fields.size(); ++i) {
        	if (fields.get(i).equals(field)) {
        		status = statuses.getStatuses().get(i);
        		break;
        	}
        }
    	return status;
    }

}
