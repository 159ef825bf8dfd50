/*
 * Holds two per-second rate meters that MessageFilter marks while building message snapshots, both
 * registered under MessageFilter's class in the shared LogInsightMetrics instance.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;

public class MessageFilterStats {
    public static final String INTERNAL_LOG_MESSAGE = "internal-log-message";
    public static final Meter internalLogMessage = createMeter(INTERNAL_LOG_MESSAGE);
    public static final String MAP_OF_CASE_INSENSITIVE_FIELDS = "map-of-case-insensitive-fields";
    public static final Meter mapOfCaseInsensitiveFields = createMeter(MAP_OF_CASE_INSENSITIVE_FIELDS);

    /**
     * Runs during static initialization, so LogInsightMetrics must be available when this class
     * first loads.
     */
    private static final Meter createMeter(String name) {
        return LogInsightMetrics.getInstance().createMeter(MessageFilter.class, name, "rate", TimeUnit.SECONDS);
    }
}
