/*
 * Counts matching documents per timestamp bucket by reading each segment's timestamps from
 * Lucene's FieldCache, without running facet aggregation. Callers check applicable first, because
 * the constructor reads the first group-by field without any checks. Lucene then calls
 * setNextReader once per segment and collect once per hit, which fills the counts map keyed by
 * bucket start. newAggregationStatusMap turns that map into one group per bucket, each holding a
 * COUNT status. finish clears the map and drops the segment's timestamp array.
 */
package com.vmware.loginsight.analytics.facet;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.analytics.EnabledFieldBit;
import com.vmware.loginsight.analytics.QueryCancelledRuntimeException;
import com.vmware.loginsight.analytics.TAggregationStatusMap;
import com.vmware.loginsight.analytics.TFieldAggregationStatus;
import com.vmware.loginsight.analytics.TFieldAggregationStatuses;
import com.vmware.loginsight.analytics.TFieldTuple;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchWorkerCancellationManager;
import com.vmware.loginsight.indexing.Fields;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Scorer;

/**
 * Counts the hits per timestamp bucket straight from the indexed timestamps, for the common query
 * that only counts messages grouped by a timestamp bucket size.
 */
public class TimestampBucketsCountingCollector extends Collector {

    private final GroupBuckets buckets;
    private final TimeRange timeRange;
    private final String requestToken;
    /**
     * Maps each bucket start, rounded to a long, to its number of hits, with one entry per
     * distinct bucket seen.
     */
    private final Map<Long, Integer> counts = new HashMap<Long, Integer>();
    /**
     * Timestamps of the current segment, indexed by segment-local doc id and replaced on each
     * setNextReader call.
     */
    private long[] timestamps;
    /**
     * Added to a segment-local doc id to get the index-wide id, which is used to skip global
     * document 0.
     */
    private int docBase;

    /**
     * @return whether the query only counts messages, grouped by one timestamp bucket size
     */
    public static boolean applicable(PIQLQuery piql) {
        // Exactly one group-by field is required; a missing clause or several fields make the
        // query ineligible.
        if (piql.groupByClause == null || piql.groupByClause.fields.length != 1) {
            return false;
        }
        GroupByExpr.GroupField field = piql.groupByClause.fields[0];
        // The field must be the message timestamp, with a positive bucket size and no plugin; a
        // null or zero bucket size rejects the query.
        if (!Fields.MESSAGE_TIMESTAMP.equals(field.field) || field.bucketSize == null || field.bucketSize <= 0
                || field.plugin != null) {
            return false;
        }
        TinyMap<String, AggregationFunctions> aggregations = PIQLQueryHelper.collectAggregateFields(piql);
        // Only one aggregated field may appear, and it must be the message text.
        if (aggregations.size() != 1 || !aggregations.containsKey(Fields.MESSAGE_TEXT)) {
            return false;
        }
        // The enabled functions must be exactly COUNT, so COUNT combined with any other function
        // makes the lists differ and returns false.
        return aggregations.get(Fields.MESSAGE_TEXT).enabledBits().equals(Collections.singletonList(EnabledFieldBit.COUNT));
    }

    public TimestampBucketsCountingCollector(PIQLQuery piql, TimeRange timeRange, String requestToken) {
        // Assumes applicable returned true; a null group-by clause throws NullPointerException
        // here.
        this.buckets = new GroupBuckets(piql.groupByClause.fields[0]);
        this.timeRange = timeRange;
        this.requestToken = requestToken;
    }

    @Override
    public void setScorer(Scorer scorer) {
    }

    @Override
    public void setNextReader(AtomicReaderContext context) throws IOException {
        // Cancellation is checked once per segment, not per hit, so a cancelled request still
        // counts the rest of the current segment.
        if (LogSearchWorkerCancellationManager.getInstance().isCancelled(requestToken)) {
            throw new QueryCancelledRuntimeException();
        }
        docBase = context.docBase;
        // Loads the whole segment's timestamps as one long array; false asks FieldCache not to
        // record which documents have a value.
        timestamps = FieldCache.DEFAULT.getLongs(context.reader(), Fields.timestampNumberFieldName(),
                FieldCache.NUMERIC_UTILS_LONG_PARSER, false);
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        // Hit order does not matter, because each hit only increments one map entry.
        return true;
    }

    @Override
    public void collect(int doc) {
        // Global document 0 only carries the prefilled timestamp facets.
        if (doc + docBase == 0) {
            return;
        }
        long timestamp = timestamps[doc];
        // A null range counts every hit and both bounds are inclusive: with from 1000 and to 2000,
        // timestamp 2000 is counted and 2001 is skipped.
        if (timeRange != null && (timestamp < timeRange.from || timestamp > timeRange.to)) {
            return;
        }
        // The bucket start comes back as a string, so it is parsed and rounded to a long, letting
        // equal starts share one map key.
        long bucket = Math.round(Double.parseDouble(buckets.getBucketStartValue(timestamp)));
        Integer count = counts.get(bucket);
        // The first hit in a bucket stores 1, and each later hit adds one.
        counts.put(bucket, count == null ? 1 : count + 1);
    }

    /**
     * One group per bucket start, each with the message count.
     */
    public TAggregationStatusMap newAggregationStatusMap() {
        Map<TFieldTuple, TFieldAggregationStatuses> groups = new HashMap<TFieldTuple, TFieldAggregationStatuses>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            List<String> key = new ArrayList<String>(1);
            // The group key is the bucket start as a decimal string, so 60000L becomes "60000".
            key.add(String.valueOf(e.getKey()));
            TFieldAggregationStatus status = new TFieldAggregationStatus()
                    .setEnabledFields(AggregationFunctions.toByte(EnabledFieldBit.COUNT)).setCount(e.getValue());
            List<TFieldAggregationStatus> statuses = new ArrayList<TFieldAggregationStatus>(1);
            statuses.add(status);
            groups.put(new TFieldTuple(key), new TFieldAggregationStatuses(statuses));
        }
        List<String> fields = new ArrayList<String>(1);
        // The single aggregated field is the message text, matching what applicable required.
        fields.add(Fields.MESSAGE_TEXT);
        return new TAggregationStatusMap().setFields(fields).setGroupMap(groups);
    }

    /**
     * Drops the counts and the segment's timestamps.
     */
    public void finish() {
        // newAggregationStatusMap returns an empty group map after this call, so call it first.
        counts.clear();
        timestamps = null;
    }
}
