/*
 * Identifies an index bucket by id, a copied time range and a generation; equals and hashCode both
 * use all three, so buckets differing only in generation are distinct keys.
 */
package com.vmware.loginsight.indices;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;

public class IndexBucket {
    public final BucketId bucketId;
    public final TimeRange timeRange;
    public final long generation;

    /**
     * Construct the bucket with specified id and time range. Make a copy
     * for the time range.
     */
    public IndexBucket(BucketId b, TimeRange t, long g) {
        bucketId = b;
        timeRange =  new TimeRange(t);
        generation = g;
    }

    @Override
    public String toString() {
        return "BucketId=" + bucketId + " TimeRange=" + timeRange + " Generation=" + generation;
    }

    @Override
    public int hashCode() {
        int hashCode = bucketId.hashCode();

        // Each step computes 32 times the running value plus the field: starting from 1 with a
        // time-range hash of 2 gives 1 + 31 + 2 = 34.
        hashCode += (hashCode * 31 + timeRange.hashCode());
        // The long generation widens the sum to long; the compound assignment narrows it back to
        // int, keeping the low 32 bits.
        hashCode += (hashCode * 31 + generation);

        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IndexBucket)) {
            return false;
        }
        IndexBucket that = (IndexBucket) o;

        return bucketId.equals(that.bucketId) && (generation == that.generation) && timeRange.equals(that.timeRange);
    }
}
