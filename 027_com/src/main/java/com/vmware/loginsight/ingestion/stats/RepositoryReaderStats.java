/*
 * Supplies metric names for repository reading and two static helpers that register metrics under
 * RepositoryReaderStats; it holds no state of its own.
 */
package com.vmware.loginsight.ingestion.stats;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;

public class RepositoryReaderStats {
    public static final String DECOMPRESSED_SEGMENT_CACHE_ADD = "decompressed-segment-cache-add";
    public static final String DECOMPRESSED_SEGMENT_REFERENCED = "decompressed-segment-referenced";
    public static final String DECOMPRESSED_SEGMENT_RELEASED = "decompressed-segment-released";
    public static final String DECOMPRESSED_SEGMENT_CACHE_EVICT = "decompressed-segment-cache-evict";
    public static final String REPO_NOT_FOUND_HIT = "repo-not-found-hit";
    public static final String REPO_CACHE_HITS = "repo-cache-hits";
    public static final String REPO_CACHE_MISSES = "repo-cache-misses";
    public static final String REPO_CACHE_ENTRIES = "repo-cache-entries";


    /**
     * Each call registers a meter of event type "rate", counted per second, under the given name.
     */
    public static Meter makeRateMeter(String name)
    {
        return LogInsightMetrics.getInstance().createMeter(RepositoryReaderStats.class, name, "rate", TimeUnit.SECONDS);
    }

    public static Gauge makeGauge(String name, final LogInsightMetrics.IGuageAction action)
    {
        // The gauge keeps no value: each read calls action.value() afresh, so it always reflects
        // the action's current result.
        return LogInsightMetrics.getInstance().createGauge(RepositoryReaderStats.class, name, new Gauge<Long>() {
            @Override
            public Long value() {
                return action.value();
            }
        });
    }


}
