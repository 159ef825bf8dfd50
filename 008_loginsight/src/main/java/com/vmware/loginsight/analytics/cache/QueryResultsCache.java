/*
 * Serves cached query results by key, and when an exact time-series aggregation entry is absent,
 * rebuilds an answer from an entry cached for a smaller landmark window that evenly divides the
 * requested one. retrieve tries the exact key first, then falls back to checkOtherTimeWindows,
 * which probes candidate windows in turn and hands the first hit to transformAndAggregateResults
 * for regrouping and realignment. The inherited hit and miss counters are adjusted along the way
 * so each call leaves a single outcome, and three extra counters track aligned hits, partial-range
 * misses and put errors.
 */
package com.vmware.loginsight.analytics.cache;

import com.vmware.loginsight.analytics.BoundedAggregationMap;
import com.vmware.loginsight.analytics.TAggregationMapHelper;
import com.vmware.loginsight.analytics.TAggregationStatusMap;
import com.vmware.loginsight.analytics.TFieldAggregationStatuses;
import com.vmware.loginsight.analytics.TFieldTuple;
import com.vmware.loginsight.commons.cache.LICache;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.CacheAlignedPIQL;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.piql.parser.PIQLParser;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.config.CacheConfiguration;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class QueryResultsCache extends LICache<QueryResultsCacheKey, QueryResultsCacheValue> {

    private static final Logger                 logger                = CustomLogger.getLogger(QueryResultsCache.class);

    /**
     * Counts answers rebuilt from a finer window; it is incremented only after the finer entry
     * deserializes.
     */
    private final AtomicLong                    numOfAlignedHits      = new AtomicLong();

    private final AtomicLong                    numOfPartialHitMisses = new AtomicLong();

    private final AtomicLong                    putErrors             = new AtomicLong();

    public QueryResultsCache(CacheConfiguration config) {
        super(config);
    }

    public long numOfAlignedHits() {
        return numOfAlignedHits.get();
    }

    public long numOfPartialHitMisses() {
        return numOfPartialHitMisses.get();
    }

    /**
     * Returns null on a miss, on an entry that ends too early or on a deserialization failure.
     * With countMisses false a plain miss leaves the miss counter unchanged, and an aligned
     * rebuild also removes the miss, since it was answered.
     */
    public QueryResultsValue retrieve(QueryResultsKey rawKey, int resultsTo, boolean countMisses) {
        QueryResultsCacheKey cacheKey = new QueryResultsCacheKey(rawKey);
        QueryResultsCacheValue value = retrieve(cacheKey);
        if (value == null) {
            QueryResultsValue result = checkOtherTimeWindows(rawKey);
            if (result != null || !countMisses) {
                // Undo the miss counted by the lookup above.
                numOfMisses.decrementAndGet();
            }
            return result;
        }

        // An entry covers results up to endIndex, so a request with resultsTo 100 is served by an
        // entry ending at 150 but not by one ending at 80.
        if (resultsTo <= value.endIndex) {
            try {
                return value.toValue();
            } catch (TException e) {
                // Falls through to return null; the hit counted by the lookup is left as it is.
                logger.error("Failed to deserialize query cache entry for " + rawKey, e);
            }
        } else {
            numOfHits.decrementAndGet();
            if (countMisses) {
                // The cached entry doesn't cover the requested range, so it
                // counts as a miss instead of a hit.
                numOfPartialHitMisses.incrementAndGet();
                numOfMisses.incrementAndGet();
            }
        }

        return null;
    }

    private QueryResultsValue checkOtherTimeWindows(QueryResultsKey rawKey) {
        PIQLQuery piql = PIQLParser.mustParse(rawKey.query);
        // Only grouped queries that PIQLQueryHelper reports as time series can be rebuilt from
        // another window; any other query returns null at once.
        boolean isAggregationQuery = piql.groupByClause != null;
        boolean isTimeSeriesQuery = isAggregationQuery && PIQLQueryHelper.isTimeSeriesQuery(piql);
        if (!isTimeSeriesQuery) {
            return null;
        }

        long originalWindow = rawKey.getTimeWindow();

        for (long transformedWindow : PIQLQueryHelper.LANDMARK_TIME_WINDOWS) {
            // Don't transform to the same window, it is useless.
            if (transformedWindow < originalWindow && originalWindow % transformedWindow == 0) {
                QueryResultsKey transformedKey = rawKey.changeGroupByTime(transformedWindow);
                QueryResultsCacheKey transformedCacheKey = new QueryResultsCacheKey(transformedKey);
                QueryResultsCacheValue value = retrieve(transformedCacheKey);
                if (value != null) {
                    // The first cached candidate in list order is used; if it fails to
                    // deserialize, null is returned without trying later candidates.
                    return transformAndAggregateResults(value, piql, originalWindow, transformedWindow, transformedKey);
                } else {
                    // Each failed probe removes its own miss, so probing does not inflate the miss
                    // count.
                    numOfMisses.decrementAndGet();
                }
            }
        }

        return null;
    }

    private QueryResultsValue transformAndAggregateResults(
            QueryResultsCacheValue value,
            PIQLQuery piql,
            long originalWindow,
            long transformedWindow,
            QueryResultsKey transformedKey) {
        QueryResultsValue val = null;
        try {
            val = value.toValue();
        } catch (TException e) {
            logger.error("Failed to deserialize query cache entry for " + transformedKey, e);
        }
        if (val == null) {
            return null;
        }

        TAggregationStatusMap map = val.results.getAggregationMap();
        Map<TFieldTuple, TFieldAggregationStatuses> groupMap = map.getGroupMap();
        // Copies the finer-grained groups into a map built for the original query and swaps it
        // into the deserialized copy; toValue deserializes afresh, so the cached bytes stay
        // untouched.
        BoundedAggregationMap boundedMap = BoundedAggregationMap.newInstance(piql);
        for (Map.Entry<TFieldTuple, TFieldAggregationStatuses> entry : groupMap.entrySet()) {
            boundedMap.put(entry.getKey(), entry.getValue());
        }
        map.setGroupMap(boundedMap);

        numOfAlignedHits.incrementAndGet();

        int timeFieldIndex = PIQLQueryHelper.extractGroupByTimeIndex(piql);
        CacheAlignedPIQL.Properties transformed = new CacheAlignedPIQL.Properties(
                timeFieldIndex,
                originalWindow,
                transformedWindow);
        // Rewrites the values at the group-by time field from the transformed window to the
        // original one.
        TAggregationMapHelper.realignGroupByTimeValues(map, transformed);
        return val;
    }

    public void markPutError() {
        putErrors.incrementAndGet();
    }

    public long numPutErrors() {
        return putErrors.get();
    }

}
