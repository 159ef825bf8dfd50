package com.vmware.loginsight.analytics.cache;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.indices.IndexBucket;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.piql.parser.PIQLParser;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * A key that identifies the results of a given query in a specific index
 * bucket generation. A standard {@link TimeRange} of the query is trimmed to
 * the bucket range.
 * </p>
 * <p>
 * Caution: The key contains a copy of the query, which although likely
 * short(ish), can still be large.
 * </p>
 *
 */
public class QueryResultsKey {

    // 1 hour
    public static final long    DEFAULT_TIME_WINDOW = TimeUnit.HOURS.toMillis(1);
    /**
     * Keys built through constructKey hold the normalized query text, not the caller's original
     * string.
     */
    public final String         query;
    public final BucketId       bucketId;
    public final long           indexGenver;

    protected QueryResultsKey(String query, BucketId bucketId, long indexGenver) {
        this.query = query;
        this.bucketId = bucketId;
        this.indexGenver = indexGenver;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof QueryResultsKey)) {
            return false;
        }

        QueryResultsKey that = (QueryResultsKey) obj;
        return this.query.equals(that.query) && this.bucketId.equals(that.bucketId) &&
                this.indexGenver == that.indexGenver;
    }

    @Override
    public int hashCode() {
        // The generation is truncated to int, so its high 32 bits don't affect the hash.
        int hashCode = (int) indexGenver;
        hashCode = 31 * hashCode + bucketId.hashCode();
        hashCode = 31 * hashCode + query.hashCode();
        return hashCode;
    }

    @Override
    public String toString() {
        return "query=" + query + " bucketId=" + bucketId + " indexGenver=" + indexGenver;
    }

    /**
     * Normalizes the query so equivalent requests share a key. A standard time range is trimmed to
     * the bucket's range, and the sort direction is normalized. The limit is dropped, so queries
     * differing only in limit map to the same key.
     */
    public static QueryResultsKey constructKey(String query, IndexBucket bucket) {
        PIQLQuery piql = PIQLParser.mustParse(query);
        if (PIQLQueryHelper.isStandardTimeRange(piql)) {
            TimeRange timeRange = bucket.timeRange;
            // This edits piql in place, so it must happen before toString below.
            PIQLQueryHelper.trimTimeRange(piql, timeRange.getFrom(), timeRange.getTo());
        }

        // Normalize orderBy direction
        PIQLQueryHelper.normalizeOrderByDirection(piql);
        // Remove Limit clause
        PIQLQueryHelper.removeLimitClause(piql);

        return new QueryResultsKey(piql.toString(), bucket.bucketId, bucket.generation);
    }

    /**
     * Same query and bucket with another generation, for addressing entries of a different index
     * generation.
     */
    public QueryResultsKey changeGeneration(long generation) {
        return new QueryResultsKey(query, bucketId, generation);
    }

    /**
     * Only the group-by time value of the query text changes; bucket and generation are kept.
     */
    public QueryResultsKey changeGroupByTime(long window) {
        String transformed = PIQLQueryHelper.modifyGroupByTimeValue(query, window);
        return new QueryResultsKey(transformed, bucketId, indexGenver);
    }

    public long getTimeWindow() {
        return PIQLQueryHelper.extractGroupByTimeValue(query);
    }

}
