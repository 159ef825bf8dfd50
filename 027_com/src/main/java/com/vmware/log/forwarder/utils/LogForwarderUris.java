/*
 * Central set of relative URI paths, shared so that callers build requests and register handlers
 * against the same strings. The paths fall into two families: versioned /api/v1 agent and ingest
 * paths, and paths under the /log-forwarder prefix for this process's own services. Changing a
 * value changes every place that uses the constant.
 */
package com.vmware.log.forwarder.utils;

public class LogForwarderUris {

    /**
     * The status path ends with a slash, so callers can append an identifier directly; the other
     * paths have no trailing slash.
     */
    public static final String LOG_INSIGHT_AGENT_STATUS_URI = "/api/v1/agent/status/";
    public static final String LOG_INSIGHT_AGENT_PACKAGE_URI = "/api/v1/agent/packages";
    public static final String LOG_INSIGHT_AGENT_DOWNLOAD_URI = "/api/v1/agent/download";
    public static final String LOG_INSIGHT_INGEST_URI = "/api/v1/messages/ingest";

    /**
     * Every path from here down shares the /log-forwarder prefix.
     */
    public static final String LOG_FORWARDER_CONFIG_URI = "/log-forwarder/forwarder-config";
    public static final String LOF_FORWARDER_INGEST_URI = "/log-forwarder/ingest";
    public static final String DISPLAY_FILE_CONTENTS_URI = "/log-forwarder/file-contents";
    public static final String EVENT_FORWARDING_SERVICE_URI = "/log-forwarder/forward-events";
    public static final String RUNTIME_SUMMARY_URI = "/log-forwarder/runtime";

    public static final String LOG_FORWARDING_TEST_CONNECTION_URI = "/log-forwarder/test-log-forwarding-connection";

    public static final String CSP_AUDIT_LOG_POLLING_SERVICE_URI = "/log-forwarder/csp-audit-log-poller";
    public static final String LOG_INSIGHT_AGENT_TELEMETRY_URI = "/log-forwarder/log-insight-agents-telemetry";
    public static final String LI_AGENT_STATUS_UPDATE_URI = "/log-forwarder/agent-status-update-service";
    public static final String LI_AGENT_CONFIG_SERVICE_URI = "/log-forwarder/agent-config-service";
    public static final String LOG_FORWARDER_HEALTH_URI = "/log-forwarder/system/health";

    /**
     * The vSphere paths nest further under /log-forwarder/vsphere, except the config service path.
     */
    public static final String VSPHERE_PROVIDER_URI = "/log-forwarder/vsphere/provider";
    public static final String VSPHERE_CONFIG_SERVICE_URI = "/log-forwarder/vsphere-config-service";
    public static final String VSPHERE_EVENTS_COLLECTION_JOB_URI = "/log-forwarder/vsphere/events/collector";
    public static final String VSPHERE_HOSTS_AUTO_CONFIGURE_URI = "/log-forwarder/vsphere/hosts/auto-configure";
    public static final String VSPHERE_INVENTORY_COLLECTION_JOB_URI = "/log-forwarder/vsphere/inventory/collector";
}
