/*
 * Defines a fixed catalog of services, each with an internal name, a display name, a handler
 * string, a port offset and a flag marking it as a Thrift service. The constructor only stores
 * these values and the getters only return them. fromInternalName turns a stored internal name
 * back into its constant, and getThriftServices keeps only the flagged constants. Both walk
 * values() in declaration order.
 */
package com.vmware.loginsight.services;

import com.vmware.loginsight.config.ServiceNotFoundException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum ServiceName {
    // Thrift services.
    //internalName, displayName, handler, port-Offset, isThriftService
    DAEMON_SERVICE("Daemon", "Daemon", "", 0, true),
    REGISTRY_SERVICE("service-registry", "Service Registry", "", 1, true),

    // Add more here.
    LOGSEARCH_MASTER_SERVICE("logsearchmaster", "Log Search Master", "", 51, true),
    LOGSEARCH_WORKER_SERVICE("logsearchworker", "Log Search Worker", "", 52, true),
    INGESTION_SERVICE("ingestion", "Ingestion Server", "", 53, true),
    STRATA_COMMONS_SERVICE("strata-commons-service", "Strata Commons Service", "", 54, true),
    PEER_INGESTION_SERVICE("peer-ingestion", "Peer Ingestion Server", "", 55, true),
    LOAD_BALANCER_SERVICE("load-balancer", "Load Balancer Server", "", 56, true),
    LEADER_ELECTION_SERVICE("leader-election", "Leader Election Server", "", 57, true),
    IN_PRODUCTION_CHECKS_SERVICE("in-production-checks-service", "In Production Checks Service", "", 58, true),
    LOG_EXPORT_SERVICE("log-export-service", "Log Export Service", "", 59, true),

    // Non-thrift services.
    TOMCAT("tomcat", "Tomcat", "", 102, false),
    API_SERVICE("api-service", "API Service", "", 104, false),
    /**
     * Offsets do not rise with declaration order: CASSANDRA_SERVER uses 14 while its neighbours
     * use 102 and up. Nothing here checks that offsets or internal names are unique.
     */
    CASSANDRA_SERVER("cassandra-server", "Cassandra Server", "", 14, false),

    VROPS_SERVICE("vcops-service", "Vmware Aria Operations Service", "", 106, false),
    SCHEDULED_QUERY_SERVICE("scheduled-query-service", "Scheduled Query Service", "", 107, false),
    SCHEDULED_PLUGIN_SERVICE("scheduled-plugin-service", "Scheduled Plugin Service", "", 108, false),
    ALERT_NOTIFIER_SERVICE("alert-notifier-service", "Alert Notifier Service", "", 109, false),

    QUERY_FORWARDING_SERVICE("query-forwarding-service", "Query Forwarding Service", "", 110, false),
    ALIAS_LEARNING_SERVICE("alias-learning-service", "Alias Learning Service", "", 111, false),
    METRIC_CALCULATION_SERVICE("metric-calculation-service", "Metric Calculation Service", "", 112, false),

    AUTH_SERVICE("auth-service", "Authentication service", "", 113, false),

    INGESTION_METRICS_SERVICE("ingestion-metrics-service", "Ingestion Metrics Service", "", 114, false),

    SCHEDULED_REPORTS_SERVICE("scheduled-reports-service", "Scheduled Reports Service", "", 115, false),

    VAPI_SERVICE("vapi-service", "vAPI Service", "", 116, false),


    /**
     * The lone semicolon ends the constant list so that fields and methods can follow. New
     * constants go above it.
     */
    ;

    private final String internalName;
    private final String displayName;
    private final String handler;
    private final int portOffset;
    private final boolean isThriftService;

    ServiceName(String internalName, String displayName, String handler, int portOffset, boolean isThriftService) {
        this.internalName = internalName;
        this.displayName = displayName;
        this.handler = handler;
        this.portOffset = portOffset;
        this.isThriftService = isThriftService;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHandler() {
        return handler;
    }

    public int getPortOffset() {
        return portOffset;
    }

    public boolean getIsThriftService() {
        return isThriftService;
    }

    /**
     * Scans every constant with an exact, case-sensitive equals on the internal name and returns
     * the first match. For example, "ingestion" gives INGESTION_SERVICE, while the display name
     * "Ingestion Server" or "Ingestion" matches nothing and throws. A null argument never matches,
     * because equals is called on the constant's own name, so it also ends in
     * ServiceNotFoundException.
     */
    public static ServiceName fromInternalName(String internalName) throws ServiceNotFoundException {
        for(ServiceName sn : ServiceName.values()) {
            if (sn.getInternalName().equals(internalName))
                return sn;
        }
        throw new ServiceNotFoundException(internalName);
    }

    /**
     * Builds a new list on every call, in declaration order. With the flags above it holds eleven
     * constants, from DAEMON_SERVICE through LOG_EXPORT_SERVICE, and every constant from TOMCAT
     * onward is left out.
     */
    public static List<ServiceName> getThriftServices() {
        return Arrays.stream(ServiceName.values()).filter(ServiceName::getIsThriftService).collect(Collectors.toList());
    }
}
