/*
 * Declares one call that returns a list of ResourceStatContent and one that takes a next-run time
 * in milliseconds.
 */
package com.vmware.loginsight.scheduled.metrics;

import com.vmware.ops.api.model.stat.ResourceStatContent;

import java.util.List;

public interface MetricCalculator {
    List<ResourceStatContent> calculateMetricsForVropsResources();
    void setNextRun(long nextRunMillis);
}
