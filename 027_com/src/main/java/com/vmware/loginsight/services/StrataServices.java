/*
 * Holds one statically built StrataService for each daemon-managed process, plus lookups over the
 * shared catalog list. Each entry takes a ServiceName's internal and display names, the java
 * command and a "-cp <jar> <main class>" argument string. It also takes the ServiceNames the
 * process owns and an Errors code, and, for all but DAEMON, the main class name again.
 * getServiceFromName and getServiceFromServiceName scan ALL_SERVICES linearly and throw
 * StrataServiceNotFoundException when nothing matches. Static fields initialize in textual order,
 * so the path constants come first, the service constants next and the catalog list last.
 */
package com.vmware.loginsight.services;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.IInstallationNames;

import java.util.List;

import static com.vmware.loginsight.commons.CollectionUtils.list;
import static com.vmware.loginsight.commons.Errors.*;

/**
 * This class is a list of all the services instance that are managed by daemon
 */

public class StrataServices {

    /**
     * Every service constant below builds its command from these two fields. They must stay
     * declared above those constants, because a simple-name reference to a later static field does
     * not compile.
     */
    protected static final String JAVA_CMD = IInstallationNames.JAVA_PATH;
    protected static final String JAR_PATH = FileUtils.join("application", "lib");

    /**
     * A catalog of all known services
     */
    public static List<StrataService> allServices() {
        return ALL_SERVICES;
    }

    /**
     * Gives back the same TOMCAT instance that ALL_SERVICES holds, so a reference comparison
     * against a catalog entry still matches.
     */
    public static StrataService tomcatService() {
        return TOMCAT;
    }

    /**
     * Walks the catalog and returns the first service whose internal name equals the argument
     * exactly. The names passed in come from ServiceName internal names: "tomcat" resolves to
     * TOMCAT, while the display name "Tomcat" matches nothing and throws.
     */
    public static StrataService getServiceFromName(String name) throws StrataServiceNotFoundException {
        for(StrataService service : allServices()) {
            if (service.getInternalName().equals(name))
                return service;
        }
        throw new StrataServiceNotFoundException(name);
    }

    /**
     * The {@link ServiceName} is a fine-grained entity, which belongs to a broader entity
     * {@link StrataService}.  This method gets the main {@link StrataService} which owns the
     * {@link ServiceName} specified.
     */
    public static StrataService getServiceFromServiceName(ServiceName serviceName) throws StrataServiceNotFoundException {
        // Returns the first service, in ALL_SERVICES order, whose ServiceName list contains the
        // argument. INGESTION_SERVICE is listed only under LOGSEARCH_WORKER, so it resolves there.
        // REGISTRY_SERVICE appears in no service's list, so asking for it throws. If one
        // ServiceName were ever put in two lists, the earlier service in ALL_SERVICES would win.
        for(StrataService service : allServices()) {
            if (service.getServiceNames().contains(serviceName))
                return service;
        }
        throw new StrataServiceNotFoundException(serviceName);
    }

    /**
     * Unlike every other entry, DAEMON uses the shorter constructor. It gives no classpath or
     * main-class arguments and no trailing class name, only the java command.
     */
    public static final StrataService DAEMON = new StrataService(
            ServiceName.DAEMON_SERVICE.getInternalName(),
            ServiceName.DAEMON_SERVICE.getDisplayName(),
            JAVA_CMD, "", list(ServiceName.DAEMON_SERVICE),
            DAEMON_STARTUP_EXCEPTION
    );

    public static final StrataService LOGSEARCH_MASTER = new StrataService(
            ServiceName.LOGSEARCH_MASTER_SERVICE.getInternalName(),
            ServiceName.LOGSEARCH_MASTER_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "analytics-service.jar") + " com.vmware.loginsight.analytics.distributed.LogSearchMasterService",
            list(ServiceName.LOGSEARCH_MASTER_SERVICE),
            SEARCH_MASTER_SERVICE_START_FAILURE,
            "com.vmware.loginsight.analytics.distributed.LogSearchMasterService");

    public static final StrataService LOGSEARCH_WORKER = new StrataService(
            ServiceName.LOGSEARCH_WORKER_SERVICE.getInternalName(),
            ServiceName.LOGSEARCH_WORKER_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "analytics-service.jar") + " com.vmware.loginsight.analytics.distributed.LogSearchWorkerService",
            list(ServiceName.INGESTION_SERVICE, ServiceName.PEER_INGESTION_SERVICE, ServiceName.LOGSEARCH_WORKER_SERVICE),
            SEARCH_WORKER_SERVICE_START_FAILURE,
            "com.vmware.loginsight.analytics.distributed.LogSearchWorkerService");

    public static final StrataService TOMCAT = new StrataService(
            ServiceName.TOMCAT.getInternalName(),
            ServiceName.TOMCAT.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "daemon-lib.jar") + " com.vmware.loginsight.daemon.shared.TomcatController",
            list(ServiceName.TOMCAT),
            TOMCAT_SERVICE_START_FAILURE,
            "com.vmware.loginsight.daemon.shared.TomcatController");

    public static final StrataService STRATA_COMMONS_SERVICE = new StrataService(
            ServiceName.STRATA_COMMONS_SERVICE.getInternalName(),
            ServiceName.STRATA_COMMONS_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH,"webservices.jar") + " com.vmware.loginsight.api.StrataServiceImpl",
            list(ServiceName.STRATA_COMMONS_SERVICE),
            STRATA_COMMONS_SERVICE_START_FAILURE,
            "com.vmware.loginsight.api.StrataServiceImpl");

    public static final StrataService VAPI_SERVICE = new StrataService(
            ServiceName.VAPI_SERVICE.getInternalName(),
            ServiceName.VAPI_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "webservices.jar") + " com.vmware.loginsight.api.VapiService",
            list(ServiceName.VAPI_SERVICE),
            UNKNOWN_ERROR,
            "com.vmware.loginsight.api.VapiService");

    public static final StrataService API_SERVICE = new StrataService(
            ServiceName.API_SERVICE.getInternalName(),
            ServiceName.API_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "api-play-service_2.10-1.0.jar") + " com.vmware.loginsight.daemon.shared.APIServiceController",
            list(ServiceName.API_SERVICE),
            API_SERVICE_START_FAILURE,
            "com.vmware.loginsight.daemon.shared.APIServiceController");

    /**
     * Runs from the same daemon-lib.jar as TOMCAT with a different main class. It passes the
     * generic UNKNOWN_ERROR rather than a service-specific start failure code.
     */
    public static final StrataService CASSANDRA_DATABASE = new StrataService(
            ServiceName.CASSANDRA_SERVER.getInternalName(),
            ServiceName.CASSANDRA_SERVER.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "daemon-lib.jar") + " com.vmware.loginsight.cassandra.FailureTolerantCassandraServerController",
            list(ServiceName.CASSANDRA_SERVER),
            UNKNOWN_ERROR,
            "com.vmware.loginsight.cassandra.FailureTolerantCassandraServerController");

    public static final StrataService LOAD_BALANCER = new StrataService(
            ServiceName.LOAD_BALANCER_SERVICE.getInternalName(),
            ServiceName.LOAD_BALANCER_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "load-balancer-service.jar") + " com.vmware.loginsight.loadbalancer.LoadBalancerEmbeddedService",
            list(ServiceName.LOAD_BALANCER_SERVICE),
            LOAD_BALANCER_SERVICE_START_FAILURE,
            "com.vmware.loginsight.loadbalancer.LoadBalancerEmbeddedService");

    public static final StrataService LEADER_ELECTION = new StrataService(
            ServiceName.LEADER_ELECTION_SERVICE.getInternalName(),
            ServiceName.LEADER_ELECTION_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "leader-election-service.jar") + " com.vmware.loginsight.election.LeaderElectionEmbeddedService",
            list(ServiceName.LEADER_ELECTION_SERVICE),
            LEADER_ELECTION_SERVICE_START_FAILURE,
            "com.vmware.loginsight.election.LeaderElectionEmbeddedService");

    public static final StrataService VROPS_SERVICE = new StrataService(
            ServiceName.VROPS_SERVICE.getInternalName(),
            ServiceName.VROPS_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "vcops-service.jar") + " com.vmware.loginsight.vrops.VropsInventoryService",
            list(ServiceName.VROPS_SERVICE),
            VROPS_SERVICE_START_FAILURE,
            "com.vmware.loginsight.vrops.VropsInventoryService");

    /**
     * scheduled-services.jar is shared by this service, METRIC_CALCULATION_SERVICE,
     * SCHEDULED_PLUGIN_SERVICE and SCHEDULED_REPORTS_SERVICE. Only the main class tells them
     * apart.
     */
    public static final StrataService SCHEDULED_QUERY_SERVICE = new StrataService(
            ServiceName.SCHEDULED_QUERY_SERVICE.getInternalName(),
            ServiceName.SCHEDULED_QUERY_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "scheduled-services.jar") + " com.vmware.loginsight.scheduled.ScheduledQueryService",
            list(ServiceName.SCHEDULED_QUERY_SERVICE),
            SCHEDULED_QUERY_SERVICE_RUN_FAILURE,
            "com.vmware.loginsight.scheduled.ScheduledQueryService");

    /**
     * Declared here but placed near the end of ALL_SERVICES. Only the list's order, not
     * declaration order, decides scan order.
     */
    public static final StrataService METRIC_CALCULATION_SERVICE = new StrataService(
        ServiceName.METRIC_CALCULATION_SERVICE.getInternalName(),
        ServiceName.METRIC_CALCULATION_SERVICE.getDisplayName(),
        JAVA_CMD,
        "-cp " + FileUtils.join(JAR_PATH, "scheduled-services.jar") +
                " com.vmware.loginsight.scheduled.metrics.ScheduledMetricCalculationService",
        list(ServiceName.METRIC_CALCULATION_SERVICE),
        METRIC_CALCULATION_SERVICE_START_FAILURE,
        "com.vmware.loginsight.scheduled.metrics.ScheduledMetricCalculationService");

    public static final StrataService SCHEDULED_PLUGIN_SERVICE = new StrataService(
            ServiceName.SCHEDULED_PLUGIN_SERVICE.getInternalName(),
            ServiceName.SCHEDULED_PLUGIN_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "scheduled-services.jar") + " com.vmware.loginsight.scheduled.ScheduledPluginService",
            list(ServiceName.SCHEDULED_PLUGIN_SERVICE),
            SCHEDULED_PLUGIN_SERVICE_RUN_FAILURE,
            "com.vmware.loginsight.scheduled.ScheduledPluginService");

    /**
     * Uses daemon-service.jar, which is a different jar from the daemon-lib.jar that TOMCAT and
     * CASSANDRA_DATABASE load.
     */
    public static final StrataService ALERT_NOTIFIER_SERVICE = new StrataService(
            ServiceName.ALERT_NOTIFIER_SERVICE.getInternalName(),
            ServiceName.ALERT_NOTIFIER_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "daemon-service.jar") + " com.vmware.loginsight.daemon.notifications.AlertNotifierService",
            list(ServiceName.ALERT_NOTIFIER_SERVICE),
            ALERT_NOTIFIER_SERVICE_RUN_FAILURE,
            "com.vmware.loginsight.daemon.notifications.AlertNotifierService");

    public static final StrataService IN_PRODUCTION_CHECKS_SERVICE = new StrataService(
            ServiceName.IN_PRODUCTION_CHECKS_SERVICE.getInternalName(),
            ServiceName.IN_PRODUCTION_CHECKS_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "production-check-service.jar") +
                    " com.vmware.loginsight.prodcheck.service.InProductionChecksService",
            list(ServiceName.IN_PRODUCTION_CHECKS_SERVICE),
            IN_PRODUCTION_CHECKS_SERVICE_RUN_FAILURE,
            "com.vmware.loginsight.prodcheck.service.InProductionChecksService");

    public static final StrataService QUERY_FORWARDING_SERVICE = new StrataService(
        ServiceName.QUERY_FORWARDING_SERVICE.getInternalName(),
        ServiceName.QUERY_FORWARDING_SERVICE.getDisplayName(),
        JAVA_CMD,
        "-cp " + FileUtils.join(JAR_PATH, "query-forwarder-service.jar") +
                " com.vmware.loginsight.query.forwarding.QueryForwardingService",
        list(ServiceName.QUERY_FORWARDING_SERVICE),
        QUERY_FORWARDING_SERVICE_RUN_FAILURE,
        "com.vmware.loginsight.query.forwarding.QueryForwardingService");

    /**
     * Shares analytics-service.jar with LOGSEARCH_MASTER and LOGSEARCH_WORKER and starts
     * AliasStudent as its main class.
     */
    public static final StrataService ALIAS_LEARNING_SERVICE = new StrataService(
            ServiceName.ALIAS_LEARNING_SERVICE.getInternalName(),
            ServiceName.ALIAS_LEARNING_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "analytics-service.jar") +
                    " com.vmware.loginsight.analytics.alias.AliasStudent",
            list(ServiceName.ALIAS_LEARNING_SERVICE),
            ALIAS_LEARNING_SERVICE_RUN_FAILURE,
            "com.vmware.loginsight.analytics.alias.AliasStudent");

    public static final StrataService LOG_EXPORT_SERVICE = new StrataService(
            ServiceName.LOG_EXPORT_SERVICE.getInternalName(),
            ServiceName.LOG_EXPORT_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "log-export-service.jar") +
                    " com.vmware.loginsight.logexport.service.LogExportService",
            list(ServiceName.LOG_EXPORT_SERVICE),
            LOG_EXPORT_SERVICE_START_FAILURE,
            "com.vmware.loginsight.logexport.service.LogExportService");

    public static final StrataService AUTH_SERVICE = new StrataService(
            ServiceName.AUTH_SERVICE.getInternalName(),
            ServiceName.AUTH_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "auth-service.jar") + " com.vmware.loginsight.authservice.AuthService",
            list(ServiceName.AUTH_SERVICE),
            AUTH_SERVICE_START_FAILURE,
            "com.vmware.loginsight.authservice.AuthService");

    public static final StrataService SCHEDULED_REPORTS_SERVICE = new StrataService(
            ServiceName.SCHEDULED_REPORTS_SERVICE.getInternalName(),
            ServiceName.SCHEDULED_REPORTS_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "scheduled-services.jar") + " com.vmware.loginsight.scheduled.ScheduledReportsService",
            list(ServiceName.SCHEDULED_REPORTS_SERVICE),
            SCHEDULED_REPORTS_SERVICE_RUN_FAILURE,
            "com.vmware.loginsight.scheduled.ScheduledReportsService");

    /**
     * This is the last constant. ALL_SERVICES must stay declared after it and after every other
     * entry it lists, since those simple-name references only compile once the fields are declared
     * above. A new service is found by the lookups only once it is also added to that list.
     */
    public static final StrataService INGESTION_METRICS_SERVICE = new StrataService(
            ServiceName.INGESTION_METRICS_SERVICE.getInternalName(),
            ServiceName.INGESTION_METRICS_SERVICE.getDisplayName(),
            JAVA_CMD,
            "-cp " + FileUtils.join(JAR_PATH, "ingestion-metrics-service.jar") + " com.vmware.loginsight.ingestion.importer.IngestionMetricsService",
            list(ServiceName.INGESTION_METRICS_SERVICE),
            INGESTION_METRICS_SERVICE_START_FAILURE,
            "com.vmware.loginsight.ingestion.importer.IngestionMetricsService");

    /**
     * This is the all list of services that the daemon recognises.
     */
    public static final List<StrataService> ALL_SERVICES = list(
            DAEMON,
            LOGSEARCH_MASTER,
            LOGSEARCH_WORKER,
            TOMCAT,
            API_SERVICE,
            CASSANDRA_DATABASE,
            LOAD_BALANCER,
            LEADER_ELECTION,
            VROPS_SERVICE,
            STRATA_COMMONS_SERVICE,
            VAPI_SERVICE,
            SCHEDULED_QUERY_SERVICE,
            SCHEDULED_PLUGIN_SERVICE,
            ALERT_NOTIFIER_SERVICE,
            IN_PRODUCTION_CHECKS_SERVICE,
            QUERY_FORWARDING_SERVICE,
            ALIAS_LEARNING_SERVICE,
            LOG_EXPORT_SERVICE,
            METRIC_CALCULATION_SERVICE,
            AUTH_SERVICE,
            SCHEDULED_REPORTS_SERVICE,
            INGESTION_METRICS_SERVICE
    );

}
