/*
 * Feeds bucket sizes into a meter with an hourly rate, so the metric shows how fast the total
 * bucket size grows per hour.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;

public class BucketManagerStats {

    //bucket size rate over time, per hour
    public static final String BUCKET_SIZE_RATE = "bucket-size-rate";

    private final Meter bucketSizeGrowingRate =
            LogInsightMetrics.getInstance().createMeter(BucketManagerStats.class,
                                                        BUCKET_SIZE_RATE,
                                                        "rate",
                                                        TimeUnit.HOURS);

    void addBucketSize(long size) {
        // Each call adds the whole size to the meter as that many units, not as a single event.
        bucketSizeGrowingRate.mark(size);
    }
}
