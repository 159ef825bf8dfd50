package com.vmware.loginsight.analytics.facet;

import com.vmware.loginsight.piql.GroupByExpr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps a group-by value to the start of its bucket: a multiple of the bucket size, or the largest
 * custom bucket boundary not above the value. Without buckets a value is its own group.
 */
public class GroupBuckets {

    private final Double bucketSize;
    private final List<Double> customBuckets;

    public GroupBuckets(GroupByExpr.GroupField groupField) {
        this.bucketSize = groupField.bucketSize;
        if (groupField.customBuckets != null) {
            this.customBuckets = new ArrayList<Double>(groupField.customBuckets.buckets);
            Collections.sort(this.customBuckets);
        } else {
            this.customBuckets = null;
        }
    }

    /**
     * @return the bucket start, or null when the value is not a number or lies below every
     *         custom bucket
     */
    public String getBucketStartValue(String value) {
        if (bucketSize == null && customBuckets == null) {
            return value;
        }
        try {
            return bucketStart(Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getBucketStartValue(long value) {
        if (bucketSize == null && customBuckets == null) {
            return String.valueOf(value);
        }
        return bucketStart(value);
    }

    private String bucketStart(double value) {
        if (bucketSize != null) {
            return String.valueOf(Math.floor(value / bucketSize) * bucketSize);
        }
        String start = null;
        for (double b : customBuckets) {
            if (b > value) {
                break;
            }
            start = String.valueOf(b);
        }
        return start;
    }
}
