/*
 * Registers three histograms with the shared LogInsightMetrics instance when the class loads, one
 * for each scheduled vSphere operation, and keeps them in static fields for callers to record
 * into.
 */
package com.vmware.loginsight.scheduled;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Histogram;

public class ScheduledPluginServiceStats {

    public static final String VSPHERE_AUTO_CONFIGURE_UPDATE_OP_HISTOGRAM =
            "auto-configure-update-vsphere-histogram";
    public static final String VSPHERE_EVENT_COLLECTION_OP_HISTOGRAM =
            "event-collection-vsphere-histogram";
    public static final String VSPHERE_INVENTORY_UPDATE_OP_HISTOGRAM =
            "inventory-update-vsphere-histogram";

    /**
     * These initializers may use the name fields because those are compile-time String constants,
     * already set before any static initializer runs.
     */
    public static final Histogram vsphereAutoConfigureOpHistogram = createHistogram(
            VSPHERE_AUTO_CONFIGURE_UPDATE_OP_HISTOGRAM);
    public static final Histogram vsphereEventCollectionOpHistogram = createHistogram(
            VSPHERE_EVENT_COLLECTION_OP_HISTOGRAM);
    public static final Histogram vsphereInventoryUpdateOpHistogram = createHistogram(
            VSPHERE_INVENTORY_UPDATE_OP_HISTOGRAM);

    /**
     * Registers each histogram under this class plus the given name; it is public, so other code
     * can add histograms under the same class.
     */
    public static Histogram createHistogram(String histogramName) {
        return LogInsightMetrics.getInstance().createHistogram(ScheduledPluginServiceStats.class, histogramName);
    }
}
