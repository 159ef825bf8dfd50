package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.ingestion.cluster.IngestionNode;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static helper class for routing stats and meters.
 *
 */
public class RoutingStats {

    // --------------------------------------------------------
    // General routing stats
    // --------------------------------------------------------

    /** Messages rate */
    public static final String ROUTING_INCOMING_REQUEST_RATE_METER = "routing-incoming-request-rate";
    public static final String ROUTING_INCOMING_MESSAGE_RATE_METER = "routing-incoming-message-rate";
    /** Messages accepted meter */
    public static final String ROUTING_INCOMING_REQUEST_ACCEPT_RATE_METER = "routing-incoming-request-accept-rate";
    public static final String ROUTING_INCOMING_MESSAGE_ACCEPT_RATE_METER = "routing-incoming-message-accept-rate";
    /** Rejected messages rate. */
    public static final String ROUTING_INCOMING_REQUEST_REJECT_RATE_METER = "routing-incoming-request-reject-rate";
    public static final String ROUTING_INCOMING_MESSAGE_REJECT_RATE_METER = "routing-incoming-message-reject-rate";
    /** Rate of routing decisions of selecting _this_ node. */
    public static final String ROUTING_LOCAL_NODE_SELECTED_RATE_METER = "routing-local-node-selected-rate";
    public static final String ROUTING_LOCAL_NODE_SELECTED_MESSAGE_RATE_METER = "routing-local-node-selected-message-rate";
    /** Rate of routing decisions towards other nodes. */
    public static final String ROUTING_REMOTE_NODE_SELECTED_RATE_METER = "routing-node-selected-rate";
    public static final String ROUTING_REMOTE_NODE_SELECTED_MESSAGE_RATE_METER = "routing-node-selected-message-rate";

    // --------------------------------------------------------
    // Health Stats of remote nodes
    // --------------------------------------------------------

    /** Rate of successful health checks against remote node. */
    public static final String REMOTE_NODE_HEALTH_CHECK_SUCCESS_RATE_METER = "remote-node-health-check-success-rate";
    /** Rate of failing health checks against remote node. */
    public static final String REMOTE_NODE_HEALTH_CHECK_FAILURE_RATE_METER = "remote-node-health-check-failure-rate";
    /** Number of successive failed health checks against remote node */
    public static final String REMOTE_NODE_HEALTH_CHECK_SUCCESSIVE_FAILURES_GAUGE = "remote-node-health-check-successive-failures";
    /** Health status of remote node. */
    public static final String REMOTE_NODE_HEALTHY_GAUGE = "remote-node-is-healthy";
    /** Maintenance status of remote node. */
    public static final String REMOTE_NODE_MAINTENANCE_GAUGE = "remote-node-under-maintenance";

    // --------------------------------------------------------
    // Remote message forwarder stats, node-specific names.
    // --------------------------------------------------------

    public static final String REMOTE_FORWARDER_ACCEPT_REQUEST_RATE_METER = "remote-forwarder-accept-request-rate";
    public static final String REMOTE_FORWARDER_ACCEPT_MESSAGE_RATE_METER = "remote-forwarder-accept-message-rate";
    public static final String REMOTE_FORWARDER_REJECT_REQUEST_RATE_METER = "remote-forwarder-reject-request-rate";
    public static final String REMOTE_FORWARDER_REJECT_MESSAGE_RATE_METER = "remote-forwarder-reject-message-rate";
    public static final String REMOTE_FORWARDER_SUCCESS_REQUEST_RATE_METER = "remote-forwarder-success-request-rate";
    public static final String REMOTE_FORWARDER_SUCCESS_MESSAGE_RATE_METER = "remote-forwarder-success-message-rate";
    public static final String REMOTE_FORWARDER_FAILED_REQUEST_RATE_METER = "remote-forwarder-failed-request-rate";
    public static final String REMOTE_FORWARDER_FAILED_MESSAGE_RATE_METER = "remote-forwarder-failed-message-rate";
    public static final String REMOTE_FORWARDER_STEAL_REQUEST_RATE_METER = "remote-forwarder-steal-request-rate";
    public static final String REMOTE_FORWARDER_STEAL_MESSAGE_RATE_METER = "remote-forwarder-steal-message-rate";
    public static final String REMOTE_FORWARDER_SUCCESSIVE_FAILURES_GAUGE = "remote-forwarder-successive-failures";
    public static final String REMOTE_FORWARDER_PENDING_REQUESTS_COUNT_GAUGE = "remote-forwarder-pending-requests-count";

    // --------------------------------------------------------
    // Peer logs importing
    // --------------------------------------------------------

    public static final String PEER_LOG_IMPORTING_ENABLED_GAUGE = "peer-log-importing-enabled";
    public static final String PEER_LOG_IMPORTING_REQUEST_DELAY_GAUGE = "peer-log-importing-request-delay";

    // --------------------------------------------------------
    // Peer ingestion common stats (importMessages() on incoming peer request)
    // --------------------------------------------------------

    /** Total received messages. */
    public static final String INCOMING_TOTAL_PEER_REQUEST_RATE_METER = "incoming-total-peer-request-rate";
    public static final String INCOMING_TOTAL_PEER_MESSAGE_RATE_METER = "incoming-total-peer-message-rate";
    /** Total received messages, broken down by type. */
    public static final String INCOMING_FROM_LOCAL_PEER_REQUEST_RATE_METER = "incoming-from-local-peer-request-rate";
    public static final String INCOMING_FROM_LOCAL_PEER_MESSAGE_RATE_METER = "incoming-from-local-peer-message-rate";
    public static final String INCOMING_FROM_REMOTE_PEER_REQUEST_RATE_METER = "incoming-from-remote-peer-total-request-rate";
    public static final String INCOMING_FROM_REMOTE_PEER_MESSAGE_RATE_METER = "incoming-from-remote-peer-total-message-rate";
    /** Incoming messages from remote that were accepted/rejected. */
    public static final String INCOMING_PEER_IMPORT_REQUESTS_ACCEPTED_RATE_METER = "incoming-peer-import-request-accept-rate";
    public static final String INCOMING_PEER_IMPORT_REQUESTS_REJECTED_RATE_METER = "incoming-peer-import-request-reject-rate";
    public static final String INCOMING_PEER_IMPORT_MESSAGES_ACCEPTED_RATE_METER = "incoming-peer-import-message-accept-rate";
    public static final String INCOMING_PEER_IMPORT_MESSAGES_REJECTED_RATE_METER = "incoming-peer-import-message-reject-rate";

    /**
     * Create a per second rate averaging meter instance.
     */
    public static Meter createPerSecondRateMeter(String name) {
        // The meter name is sanitized and the rate is measured per second.
        return LogInsightMetrics.getInstance().createMeter(RoutingStats.class, sanitizeName(name), "rate", TimeUnit.SECONDS);
    }

    /**
     * Create a per second rate averaging meter instance with node-specific name.
     */
    public static Meter createPerSecondRateMeter(String name, IngestionNode node) {
        // Node-specific names use the node's daemonPort, not its ingestionPort.
        return createPerSecondRateMeter(nodeSpecificName(name, node));
    }

    /**
     * Create a simple Long gauge.
     */
    public static void createGauge(String name, final AtomicLong n) {

        // The name is used as given. The node-specific overload sanitizes it through
        // nodeSpecificName.
        LogInsightMetrics.getInstance().createGauge(RoutingStats.class, name, new Gauge<Long>() {
            @Override
            public Long value() {
                // Reads the live counter each time, so the gauge follows later changes to the
                // AtomicLong.
                return n.get();
            }
        });
    }

    /**
     * Create a simple Long gauge with node-specific name.
     */
    public static void createGauge(String name, IngestionNode node, final AtomicLong n) {
        createGauge(nodeSpecificName(name, node), n);
    }

    /**
     * Naming convention for node-specific name.
     */
    public static String nodeSpecificName(String name, IngestionNode node) {
        // Example: a name of "remote-forwarder-successive-failures", host "fe80::1" and daemonPort
        // 9000 give "remote-forwarder-successive-failures-fe80--1-9000".
        return sanitizeName(name + "-" + node.hostName + "-" + node.daemonPort);
    }

    /**
     * Get current value of node-specific count rate meter (for node-specific creations).
     */
    public static long getPerSecondRateMeterValue(String name, IngestionNode node) {
        // Lookups only match if host and daemonPort are the same as when the meter was created.
        return getPerSecondRateMeterValue(nodeSpecificName(name, node));
    }

    /**
     * Get current value of count rate meter.
     */
    public static long getPerSecondRateMeterValue(String name) {
        // The name is not sanitized here, so it must already be in the form used at creation.
        return (long) LogInsightMetrics.getInstance().readMeterCount(RoutingStats.class, name);
    }

    /**
     * Get current value of a gauge by name.
     */
    public static long getGaugeValue(String name) {
        // A gauge that does not exist reads as 0, the same as a gauge whose value is 0.
        long reads = 0L;
        try {
            reads = (long) LogInsightMetrics.getInstance().readGauge(RoutingStats.class, name);
        } catch (NotFoundException e) {
            // The metric does not exist, report 0
        }
        return reads;
    }

    /**
     * Get current value of a gauge by name and node (for node-specific gauge creations).
     */
    public static long getGaugeValue(String name, IngestionNode node) {
        return getGaugeValue(nodeSpecificName(name, node));
    }

    /** Replaces ':' with '-' in metric names. */
    private static String sanitizeName(String name) {
        // Replaces every colon, not just the first one.
        return name.replace(':', '-');
    }
}
