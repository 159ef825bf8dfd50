/*
 * Deserialized view of an exported metrics registry that keeps meters, gauges and timers by name
 * along with a version string.
 */
package com.vmware.lemans.commons.base.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Counters and histograms keys in the input are skipped during deserialization, so no fields exist
 * for them.
 */
@JsonIgnoreProperties({ "counters", "histograms" })
public class ExportedMetricsRegistry {
    public static final String METERS = "meters";
    public static final String COUNTERS = "counters";
    public static final String GAUGES = "gauges";
    public static final String HISTOGRAMS = "histograms";
    public static final String TIMERS = "timers";

    public Map<String, ExportedMeter> meters;
    public Map<String, ExportedGauge<Double>> gauges;
    public Map<String, ExportedTimer> timers;
    public String version;

    @Override
    public String toString() {
        // toString shows only map sizes and counts a null map as zero, so two meters and no gauges
        // print as [meters=2] [gauges=0].
        int numOfMeters = this.meters != null ? this.meters.size() : 0;
        int numOfGauges = this.gauges != null ? this.gauges.size() : 0;
        int numOfTimers = this.timers != null ? this.timers.size() : 0;
        return String.format("ExportedMetricsRegistry {[version=%s]" + " [meters=%s] [gauges=%s] [timers=%s]",
                this.version, numOfMeters, numOfGauges, numOfTimers);
    }
}
