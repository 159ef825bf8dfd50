package com.vmware.log.forwarder.vsphere.utils;

import com.vmware.ingestion.metrics.MetricsService;

/**
 * A collection of metrics related to vsphere agent functionality
 */
public class VsphereMetricsUtils {

    /**
     * Declared first because the names below are concatenated from it during class initialization.
     */
    private static String VSPHERE_PREFIX = "vsphere.";

    // 1. vsphere.esxi.hosts.auto-configure-{vCenter name}.[success | failure]
    // ESXI hosts configuration after connecting to vCenter.
    private static String ESXI_HOSTS = VSPHERE_PREFIX + "esxi.hosts.";

    /**
     * %s is replaced by the vCenter name, giving one meter per vCenter. For example, "vc01" yields
     * "vsphere.esxi.hosts.auto-configure-vc01.success".
     */
    private static String VSPHERE_ESXI_HOSTS_AUTO_CONFIGURE_SUCCESS =
            ESXI_HOSTS + "auto-configure-%s.success";

    private static String VSPHERE_ESXI_HOSTS_AUTO_CONFIGURE_FAILURE =
            ESXI_HOSTS + "auto-configure-%s.failure";

    // 2. vsphere.inventory-collection-{vCenter name}.[success | failure]
    // ESXI hosts inventory collection from vCenter.
    private static String VSPHERE_INVENTORY_COLLECTION_SUCCESS =
            VSPHERE_PREFIX + "inventory-collection-%s.success";

    /**
     * For example, "vc01" yields "vsphere.inventory-collection-vc01.failure".
     */
    private static String VSPHERE_INVENTORY_COLLECTION_FAILURE =
            VSPHERE_PREFIX + "inventory-collection-%s.failure";

    // 3. vsphere.tags.attached : Incremented each time log event from ESXI host is tagged with meta data
    private static String VSPHERE_LOGS_TAGGED = VSPHERE_PREFIX + "tags.attached";

    // 4. vsphere.events.collection.[success | failure]
    // Event collection from vCenter.
    private static String VSPHERE_EVENTS_COLLECTION_SUCCESS = VSPHERE_PREFIX + "events.collection.success";

    /**
     * The event meters take no vCenter name, so counts from every vCenter share one meter.
     */
    private static String VSPHERE_EVENTS_COLLECTION_FAILURE = VSPHERE_PREFIX + "events.collection.failure";

    // The API to connect and test the connectivity to VC.
    private static String VSPHERE_TEST_CONNECTION_REQUEST = VSPHERE_PREFIX + "test.connection.request";

    private static String VSPHERE_TEST_CONNECTION_SUCCESS = VSPHERE_PREFIX + "test.connection.success";

    private static String VSPHERE_TEST_CONNECTION_FAILURE = VSPHERE_PREFIX + "test.connection.failure";

    // The API to connect and get the Esxi hostIPs.
    private static String VSPHERE_GET_HOSTS_REQUEST = VSPHERE_PREFIX + "gethosts.request";

    private static String VSPHERE_GET_HOSTS_SUCCESS = VSPHERE_PREFIX + "gethosts.success";

    private static String VSPHERE_GET_HOSTS_FAILURE = VSPHERE_PREFIX + "gethosts.failure";

    // The API which configures the ESXi hosts.
    private static String VSPHERE_CONFIGURE_HOSTS_REQUEST = VSPHERE_PREFIX + "configure.hosts.request";

    private static String VSPHERE_CONFIGURE_HOSTS_SUCCESS = VSPHERE_PREFIX + "configure.hosts.success";

    private static String VSPHERE_CONFIGURE_HOSTS_FAILURE = VSPHERE_PREFIX + "configure.hosts.failure";

    /**
     * Marks metrics when auto-configuration of all Esxi hosts of a VC instance succeeds.
     * @param vcName vCenter name
     */
    public static void markESXIHostsAutoConfigureSuccess(String vcName) {
        // A null name is formatted as the text "null" and still marks a meter.
        String metric = String.format(VSPHERE_ESXI_HOSTS_AUTO_CONFIGURE_SUCCESS, vcName);
        MetricsService.getInstance().getMeter(metric).mark();
    }

    /**
     * Mark metrics when auto-configuration of one or more Esxi hosts of a VC fails.
     * @param vcName vCenter name
     */

    public static void markESXIHostsAutoConfigureFailure(String vcName) {
        String metric = String.format(VSPHERE_ESXI_HOSTS_AUTO_CONFIGURE_FAILURE, vcName);
        MetricsService.getInstance().getMeter(metric).mark();
    }

    /**
     * Mark metrics when inventory collection from VC is successful.
     * @param vcName vCenter name
     */
    public static void markInventoryCollectionSuccess(String vcName) {
        String metric = String.format(VSPHERE_INVENTORY_COLLECTION_SUCCESS, vcName);
        MetricsService.getInstance().getMeter(metric).mark();
    }

    /**
     * Mark metrics when inventory collection from VC fails.
     * @param vcName vCenter name
     */
    public static void markInventoryCollectionFailure(String vcName) {
        String metric = String.format(VSPHERE_INVENTORY_COLLECTION_FAILURE, vcName);
        MetricsService.getInstance().getMeter(metric).mark();
    }

    /**
     * Mark metrics when event collection from VC is successful
     * However events can be empty
     */
    public static void markVsphereEventsCollectionSuccess() {
        MetricsService.getInstance().getMeter(VSPHERE_EVENTS_COLLECTION_SUCCESS).mark();
    }

    /**
     * Mark metrics when event collection from VC fails
     */
    public static void markVsphereEventsCollectionFailure() {
        MetricsService.getInstance().getMeter(VSPHERE_EVENTS_COLLECTION_FAILURE).mark();
    }

    /**
     * Mark metrics when a log entry is tagged with vCenter info
     */
    public static void markVsphereLogsTagged() {
        MetricsService.getInstance().getMeter(VSPHERE_LOGS_TAGGED).mark();
    }

    /**
     *  Mark a metric on receiving the vc connection test request.
     */
    public static void markVsphereTestConnectionRequest() {
        // The request meter is separate from the success and failure meters marked after the
        // attempt.
        MetricsService.getInstance().getMeter(VSPHERE_TEST_CONNECTION_REQUEST).mark();
    }

    /**
     *  Mark a metric on vc connection success/failure
     */
    public static void markVsphereTestConnectionSuccess(boolean success) {
        // False marks the failure meter instead of the success meter.
        if (success) {
            MetricsService.getInstance().getMeter(VSPHERE_TEST_CONNECTION_SUCCESS).mark();
        } else {
            MetricsService.getInstance().getMeter(VSPHERE_TEST_CONNECTION_FAILURE).mark();
        }
    }

    /**
     * Mark a metric on receiving the esxi hosts request from vc.
     */
    public static void markVsphereGetHostsRequest() {
        MetricsService.getInstance().getMeter(VSPHERE_GET_HOSTS_REQUEST).mark();
    }

    /**
     * Mark a metric on success/failure of retrieving esxi hosts from vc.
     */
    public static void markVsphereGetHostsSuccess(boolean success) {
        // Each call marks exactly one of the two meters, as with the test-connection pair.
        if(success) {
            MetricsService.getInstance().getMeter(VSPHERE_GET_HOSTS_SUCCESS).mark();
        } else {
            MetricsService.getInstance().getMeter(VSPHERE_GET_HOSTS_FAILURE).mark();
        }
    }

    /**
     * Mark a metric on receiving the configure esxi hosts request from vc.
     */
    public static void markConfigureHostsRequest() {
        MetricsService.getInstance().getMeter(VSPHERE_CONFIGURE_HOSTS_REQUEST).mark();
    }

    /**
     * Mark a metric on success/failure of configuring all esxi in a vc.
     * @param success whether the configuration succeeded
     */
    public static void markConfigureHostsSuccess(boolean success) {
        // One call covers both outcomes. There is no separate failure method.
        if(success) {
            MetricsService.getInstance().getMeter(VSPHERE_CONFIGURE_HOSTS_SUCCESS).mark();
        } else {
            MetricsService.getInstance().getMeter(VSPHERE_CONFIGURE_HOSTS_FAILURE).mark();
        }
    }
}
