/*
 * Marks Dropwizard meters named by joining a class name, an operation and a suffix with dots. The
 * registry is looked up on every call, so no meter has to be created in advance.
 */
package com.vmware.log.forwarder.utils;

import com.codahale.metrics.MetricRegistry;
import com.vmware.ingestion.metrics.MetricsService;

public class MetricUtils {

    /**
     * For example, updateCount("Sender", "post") marks "Sender.post.count" by one.
     */
    public static void updateCount(String className, String operation) {
        MetricsService.getInstance().getMeter(MetricRegistry.name(className, operation, "count")).mark();
    }

    /**
     * Marks the same count meter as above, adding count events at once.
     */
    public static void updateCount(String className, String operation, int count) {
        MetricsService.getInstance().getMeter(MetricRegistry.name(className, operation, "count")).mark(count);
    }

    public static void updateSuccess(String className, String operation) {
        MetricsService.getInstance().getMeter(MetricRegistry.name(className, operation, "success")).mark();
    }

    public static void updateFail(String className, String operation) {
        MetricsService.getInstance().getMeter(MetricRegistry.name(className, operation, "fail")).mark();
    }
}
