/*
 * Holds the timing histograms for the adapter's inventory matching, inventory cleanup, resource
 * lookup and add-notification calls. Each histogram is registered once, under its own name,
 * through LogInsightMetrics.
 */
package com.vmware.loginsight.commons.vrops.stats;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Histogram;

/**
 * Class with metrics related to the vROps adapter.
 */
public class VropsStats {

	/**
	 * Registry names for the histograms below; each name is used once, to create its matching
	 * field.
	 */
	public static final String VROPS_INVENTORY_MATCH_OP_HISTOGRAM = "vrops-inventory-match-op-histogram";
	public static final String VROPS_INVENTORY_MATCH_HOSTS_OP_HISTOGRAM = "vrops-inventory-match-hosts-op-histogram";
	public static final String VROPS_INVENTORY_MATCH_VMS_OP_HISTOGRAM = "vrops-inventory-match-virtual-machines-op-histogram";
	public static final String VROPS_INVENTORY_MATCH_VCENTERS_OP_HISTOGRAM = "vrops-inventory-match-virtual-centers-op-histogram";
	public static final String VROPS_INVENTORY_CLEANUP_OP_HISTOGRAM = "vrops-inventory-cleanup-op-histogram";
	public static final String VROPS_LOOKUP_RESOURCE_API_OP_HISTOGRAM = "vrops-lookup-resource-api-op-histogram";
	public static final String VROPS_ADD_NOTIFICATION_API_OP_HISTOGRAM = "vrops-add-notification-api-op-histogram";

	/**
	 * These static initializers run when the class is first used, so every histogram is registered
	 * at that point even if only one is ever updated.
	 */
	public static final Histogram vropsInventoryMatchOpHistogram = 
			createHistogram(VROPS_INVENTORY_MATCH_OP_HISTOGRAM);

	public static final Histogram vropsInventoryMatchHostsOpHistogram = 
			createHistogram(VROPS_INVENTORY_MATCH_HOSTS_OP_HISTOGRAM);

	public static final Histogram vropsInventoryMatchVmsOpHistogram = 
			createHistogram(VROPS_INVENTORY_MATCH_VMS_OP_HISTOGRAM);

	public static final Histogram vropsInventoryMatchVcentersOpHistogram = 
			createHistogram(VROPS_INVENTORY_MATCH_VCENTERS_OP_HISTOGRAM);

	public static final Histogram vropsLookupResourceApiOpHistogram = 
			createHistogram(VROPS_LOOKUP_RESOURCE_API_OP_HISTOGRAM);

	public static final Histogram vropsAddNotificationApiOpHistogram = 
			createHistogram(VROPS_ADD_NOTIFICATION_API_OP_HISTOGRAM);

	public static final Histogram vropsInventoryCleanupOpHistogram = 
			createHistogram(VROPS_INVENTORY_CLEANUP_OP_HISTOGRAM);

	/**
	 * Registers the histogram scoped to VropsStats.class under the given name. It is public, so
	 * other code can add histograms in the same scope.
	 */
	public static Histogram createHistogram(String histogramName) {
		return LogInsightMetrics.getInstance().createHistogram(VropsStats.class, histogramName);
	}
}
