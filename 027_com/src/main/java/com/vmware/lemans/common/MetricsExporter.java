package com.vmware.lemans.common;

/**
 * Metrics exporter exports all the metrics as based on the serialized input buffer as it sees fit.
 *
 */
public interface MetricsExporter {

    /**
     * Receives one JSON string per report cycle, keyed by metric type.
     */
    public void exportSerializedMetrics(String metrics);
}
