/*
 * Tracks whether one peer node answers getIsActive calls on its load-balancer service client. The
 * outcomes become online, maintenance and failure-count state in three AtomicLong fields, which
 * are also registered as gauges beside per-second success and failure meters. runHealthCheck does
 * nothing during maintenance. A success resets the count and marks the node online, and the node
 * goes offline only after three successive failures. getNodeHealth turns these flags into a fresh
 * StrataNodeInfo status.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.loadbalancer.GetIsActiveRequest;
import com.vmware.loginsight.loadbalancer.LoadBalancerService;
import com.vmware.loginsight.loadbalancer.LoadBalancerStats;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class LoadBalancerPeerNodeHealthChecker implements IPeerNodeHealthChecker {

    private static final Logger logger = CustomLogger.getLogger(LoadBalancerPeerNodeHealthChecker.class);

    public final StrataNodeInfo node;
    private final LoadBalancerService.Iface nodeStub;
    private final AtomicLong successiveFailures;
    private final AtomicLong isOnline;
    private final AtomicLong isUnderMaintenance;
    private final Meter checkSuccessRate;
    private final Meter checkFailureRate;
    private final GetIsActiveRequest request = new GetIsActiveRequest();

    public LoadBalancerPeerNodeHealthChecker(StrataNodeInfo node, LoadBalancerService.Iface nodeStub) {
        this.node = new StrataNodeInfo(node);
        this.nodeStub = nodeStub;
        // Seeds the state from the node's last known status: only CONNECTED starts online, so any
        // other status waits for a successful check.
        this.isOnline = new AtomicLong(node.getStatus() == StrataNodeStatus.CONNECTED ? 1 : 0);
        this.isUnderMaintenance = new AtomicLong(node.getStatus() == StrataNodeStatus.MAINTENANCE ? 1 : 0);
        this.successiveFailures = new AtomicLong(node.getStatus() == StrataNodeStatus.DISCONNECTED ? 3 : 0); // a disconnected node starts at the offline threshold
        this.checkSuccessRate = LoadBalancerStats.createPerSecondRateMeter("remote-node-health-check-success-rate", node);
        this.checkFailureRate = LoadBalancerStats.createPerSecondRateMeter("remote-node-health-check-failure-rate", node);
        // These gauges are given the same AtomicLong objects that the handlers below update.
        LoadBalancerStats.createGauge("remote-node-health-check-successive-failures", node, successiveFailures);
        LoadBalancerStats.createGauge("remote-node-is-healthy", node, isOnline);
        LoadBalancerStats.createGauge("remote-node-under-maintenance", node, isUnderMaintenance);
    }

    @Override
    public void handleMaintenanceState(boolean isUnderMaintenance) {
        // Read before overwriting so the logging below can tell entering maintenance from leaving
        // it.
        boolean wasUnderMaintenance = this.isUnderMaintenance.get() == 1;
        this.isUnderMaintenance.set(isUnderMaintenance ? 1 : 0);

        // Leaving maintenance resets nothing: the count stays at 3 and isOnline at 0 until the
        // next runHealthCheck succeeds.
        if (isUnderMaintenance) {
            successiveFailures.set(3); // a node in maintenance counts as offline
            this.isOnline.set(0);
        }

        if (wasUnderMaintenance && (!isUnderMaintenance)) {
            logger.info("Handling node returned from maintenance: " + this.node);
        } else if (isUnderMaintenance && (!wasUnderMaintenance)) {
            logger.info("Handling node gone into maintenance: " + this.node);
        }
    }

    @Override
    public void runHealthCheck() {
        if (isUnderMaintenance.get() == 1) {
            return;
        }

        try {
            // Any normal return counts as success and the response is ignored; only a TException
            // counts as a failure.
            nodeStub.getIsActive(request);
            handleHealthCheckSuccess(true);
        } catch (TException e) {
            handleHealthCheckSuccess(false);
        }
    }

    @Override
    public StrataNodeInfo getNodeHealth() {
        // Maintenance outranks the online flag, so a node in maintenance never reports
        // DISCONNECTED.
        StrataNodeStatus status = StrataNodeStatus.CONNECTED;
        if (this.isUnderMaintenance.get() == 1) {
            status = StrataNodeStatus.MAINTENANCE;
        } else if (isOnline.get() == 0) {
            status = StrataNodeStatus.DISCONNECTED;
        }
        return new StrataNodeInfo(node.getHost(), node.getPort()).setToken(node.getToken()).setStatus(status);
    }

    private void handleHealthCheckSuccess(boolean success) {
        boolean wasOnline = isOnline.get() == 1;

        if (success) {
            checkSuccessRate.mark();
            successiveFailures.set(0);
            isOnline.set(1);

            if (!wasOnline) {
                logger.info("Node became online: " + node);
            }
        } else {
            checkFailureRate.mark();

            // Example: for an online node with count 0, failures raise the count to 1 and then 2
            // while the node stays online; the third sets it offline and logs, and later failures
            // keep counting without logging again.
            if (successiveFailures.incrementAndGet() >= 3) {
                isOnline.set(0);

                if (wasOnline) {
                    logger.info("Node became offline: " + node);
                }
            }
        }
    }

    @Override
    public StrataNodeInfo getNode() {
        // Returns the node as stored at construction, whose status the checks never change;
        // getNodeHealth gives the current one.
        return node;
    }
}
