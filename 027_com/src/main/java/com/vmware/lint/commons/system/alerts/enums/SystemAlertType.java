/*
 * Catalogue of system alert kinds, each carrying a display name and a user-facing description; the
 * constant itself is the stable identifier, while the two strings are only read through getters.
 */
package com.vmware.lint.commons.system.alerts.enums;

public enum SystemAlertType {
    INGESTION_DELAY("Ingestion Delay",
            "There is a delay in viewing and querying the data collected by vRealize Log Insight Cloud. "
                    + "The delay might be because of indexing taking more time or a planned maintenance window."),
    /**
     * Name and description are the same text here, so any view showing both repeats it.
     */
    WEBHOOK_NOTIFICATION_FAILURE("Webhook Notification Failure", "Webhook Notification Failure"),
    LOG_FORWARDER_DROPPING_LOGS("Cloud Proxy Dropping Logs",
            "The Cloud Proxy or Cloud Native Collector configured to send logs to the vRealize Log "
                    + "Insight Cloud service is dropping logs. Logs are dropped because of a latency between "
                    + "the Cloud Proxy or Cloud Native Collector and the service, or because the Cloud Proxy or Cloud Native Collector is under a heavy load."),
    LOG_FORWARDER_INACTIVE("Inactive Cloud Proxy",
            "The connection between the Cloud Proxy or Cloud Native Collector and the vRealize Log Insight Cloud service is broken."),
    LOG_FORWARDER_INGESTION_FAILURE("Ingestion Failures At Cloud Proxy",
            "The Cloud Proxy or Cloud Native Collector fails to forward "
                    + "all incoming messages to vRealize Log Insight Cloud. Messages are not forwarded "
                    + "because of a latency between the Cloud Proxy or Cloud Native Collector and the service, "
                    + "or because the Cloud Proxy or Cloud Native Collector is under a heavy load."),
    LOG_FORWARDING_FAILED("Failure to Forward Logs",
            "vRealize Log Insight Cloud cannot forward logs to the endpoint because the endpoint "
                    + "is not accessible or under a heavy load."),
    /**
     * The description holds two %s slots, the disable duration first and the failure window
     * second, so it must go through String.format with two arguments; for example 30 and 10 give
     * "disabled temporarily for 30 minutes ... last 10 minutes", and fewer arguments throw
     * MissingFormatArgumentException.
     */
    LOG_FORWARDING_DISABLED_TEMPORARILY("Log forwarding disabled temporarily",
            "Log forwarding disabled temporarily for %s minutes. Too many log forwarding failures detected for the "
                    + "configured endpoint, within the time window of the last %s minutes. Note: This system alert is "
                    + "enabled by default. You cannot disable it."),
    /**
     * Unlike the temporary variant, this text has no placeholders and can be shown as it is.
     */
    LOG_FORWARDING_DISABLED_PERMANENTLY("Log forwarding disabled",
            "Log forwarding disabled for the configured endpoint. Unable to establish connection. "
                    + "Note: This system alert is enabled by default. You cannot disable it."),
    INGESTION_LIMIT_EXCEEDED("Ingestion Quota Exceeded",
            "You have exceeded your ingestion limit for the day and no more logs are ingested for the day. "
                    + "Ingestion will begin again at the start of the next day (PST time zone)."),
    LI_AGENT_INACTIVE("Inactive Log Insight Agent",
                      "Log Insight Agent unable to communicate with vRealize Log Insight Cloud");

    /**
     * Distinct from Enum.name(): INGESTION_DELAY.name() returns "INGESTION_DELAY" while getName()
     * returns "Ingestion Delay", so valueOf lookups need the constant name, not this one.
     */
    private String name;
    private String description;

    SystemAlertType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
