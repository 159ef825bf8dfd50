/*
 * Drives ownership of one HA static IP on this node through repeated onLeadershipStatus calls.
 * While the node is leader, each call tries to bind the IP through the network interface, resends
 * neighbor discovery at a set interval once bound, and raises an alert if the IP has stayed
 * unbound for five minutes. While the node is not leader, each call releases the IP if it is
 * bound. Two flags hold the state: isOwner says this node claims the IP, isIpBound says the bind
 * succeeded, and getIsIpOwned needs both. All times come from the injected timer, in milliseconds.
 */
package com.vmware.loginsight.net;

import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.loadbalancer.ILoadBalancerSystemAlertSender;
import com.vmware.loginsight.time.IVirtualTimer;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class HighAvailabilityStaticIP implements IIPTakeoverStatusReader {

    private static final Logger logger = CustomLogger.getLogger(HighAvailabilityStaticIP.class);

    /**
     * 300000 ms; an alert needs both this long since ownership was claimed without a bind and this
     * long since the previous alert.
     */
    private static final int ALERT_TRIGGER_INTERVAL = 5 * 60 * 1000; // 5 minutes

    private final IVirtualNetworkInterface netInterface;
    private final String ipAddr;
    private final IVirtualTimer timer;
    private final ILoadBalancerSystemAlertSender alertSender;

    private boolean isOwner = false;
    /**
     * Set only after the IP is found bound or taken over; cleared by each non-leader call whose
     * release step succeeds.
     */
    private boolean isIpBound = false;
    /**
     * Used for the unavailable-IP warning, which can recur on every leader call while the IP stays
     * unavailable.
     */
    private LogWarningSuppressor ipNotAvaliableWarningLogger = new LogWarningSuppressor(logger, 30000);
    /**
     * Timer value when isOwner last went true; reset to 0 when it goes false.
     */
    private long becameOwnerTime = 0;
    private long lastAlertTime = 0;
    private int neighborDiscoveryIntervalMinutes;
    /**
     * Set on takeover and after each successful neighbor discovery send; a failed send leaves it
     * unchanged, so the next leader call retries.
     */
    private long lastNeighborDiscoveryTime = 0;

    // ipAddr can be IPv4 or IPv6
    public HighAvailabilityStaticIP(IVirtualNetworkInterface netInterface,
                                    String ipAddr,
                                    IVirtualTimer timer,
                                    ILoadBalancerSystemAlertSender alertSender,
                                    int neighborDiscoveryIntervalMinutes) {
        this.netInterface = netInterface;
        this.ipAddr = ipAddr;
        this.timer = timer;
        this.alertSender = alertSender;
        this.neighborDiscoveryIntervalMinutes = neighborDiscoveryIntervalMinutes;
    }

    public boolean getIsIpOwned() {
        return isOwner && isIpBound;
    }

    /**
     * onLeader runs first so the alert check sees the current isIpBound; if onLeader throws, the
     * check is skipped for that call.
     */
    public void onLeadershipStatus(boolean isLeader) {
        if (isLeader) {
            this.onLeader();
            this.runUnableToTakeOverHaIpCheck();
        } else {
            this.onNotLeader();
        }
    }

    private void onLeader() {
        if (this.getIsIpOwned()) {
            // Example: interval 5 minutes and last send at 60000 ms; a call at 299999 ms does
            // nothing, and a call at 360000 ms sends again.
            long elapsedNeighborDiscoveryCommand = timer.getCurrentTime() - lastNeighborDiscoveryTime;
            if (elapsedNeighborDiscoveryCommand >= TimeUnit.MINUTES.toMillis(neighborDiscoveryIntervalMinutes)) {
                this.executeNeighborDiscoveryCommand();
            }
            return;
        }

        // Only the first leader call after not owning starts the clock; later calls that still
        // fail to bind keep becameOwnerTime, so the unbound time keeps growing for the alert
        // check.
        if (!this.isOwner) {
            this.isOwner = true;
            this.isIpBound = false;
            this.becameOwnerTime = this.timer.getCurrentTime();
            logger.info("Try to take over HA Static IP: " + this.ipAddr);
        }

        try {
            // An IP already bound is accepted as it is, with no takeover and no change to the
            // neighbor discovery time.
            if (this.netInterface.isBoundVirtualIp(this.ipAddr)) {
                logger.info("Virtual IP address already bound, IP: " + this.ipAddr);
            } else {
                if (!this.netInterface.isVirtualIpAvailable(this.ipAddr)) {
                    this.ipNotAvaliableWarningLogger.warn("Virtual IP is not available, perhaps owned by " +
                                                          "another machine? Retry later. IP: " + this.ipAddr, null);
                    // Leaves isIpBound false, so the next leader call tries again and the alert
                    // check counts this time as unbound.
                    return;
                }

                this.netInterface.takeOverVirtualIp(this.ipAddr);
                // The takeover restarts the neighbor discovery interval, so the next send waits a
                // full interval.
                this.lastNeighborDiscoveryTime = timer.getCurrentTime();
            }
            this.isIpBound = true;
        } catch (NetworkInterfaceException e) {
            logger.error("Unable to takeover IP: " + this.ipAddr + ", Reason: " + e, e);
            // isOwner stays true and isIpBound false, so a later leader call retries the bind
            // without resetting becameOwnerTime.
            throw new RuntimeException("Unable to takeover IP: " + this.ipAddr + ", Reason: " + e, e);
        }
    }

    private void executeNeighborDiscoveryCommand() {
        try {
            this.netInterface.sendNeighborDiscovery(this.ipAddr);
            lastNeighborDiscoveryTime = timer.getCurrentTime();
            logger.info("Successfully sent Neighbor Discovery message for virtual IP: " + this.ipAddr);

        } catch (NetworkInterfaceException e) {
            logger.error("Unable to execute Neighbor Discovery command IP: " + this.ipAddr + ", Reason: " + e, e);
        }
    }

    private void onNotLeader() {
        if (this.isOwner) {
            logger.info("Try to release HA Static IP: " + this.ipAddr);
            this.isOwner = false;
            this.becameOwnerTime = 0;
        }
        // Runs on every non-leader call, not only after losing ownership, so an IP left bound
        // while not owner is still released.
        try {
            if (this.netInterface.isBoundVirtualIp(this.ipAddr)) {
                this.netInterface.releaseVirtualIp(this.ipAddr);
            }

            // If the check or the release throws, isIpBound keeps its old value.
            this.isIpBound = false;
        } catch (NetworkInterfaceException e) {
            logger.error("Unable to release IP: " + this.ipAddr + ", Reason: " + e, e);
            throw new RuntimeException("Unable to release IP: " + this.ipAddr + ", Reason: " + e, e);
        }
    }

    // checks if it has not been bound the IP for too long time and sends alerts
    private void runUnableToTakeOverHaIpCheck() {
        if (this.isIpBound) {
            return;
        }

        long currentTime = this.timer.getCurrentTime();
        long elapsedWithoutTakeover = currentTime - this.becameOwnerTime;
        long elapsedSinceLastAlert = currentTime - this.lastAlertTime;

        // Example: becameOwnerTime 1000 and lastAlertTime 0; at 301000 both gaps reach 300000, so
        // an alert is raised and lastAlertTime becomes 301000; a call at 500000 is only 199000
        // later and raises nothing; one at 601000 raises again.
        if (elapsedWithoutTakeover >= ALERT_TRIGGER_INTERVAL && elapsedSinceLastAlert >= ALERT_TRIGGER_INTERVAL) {
            this.alertSender.raiseUnableToTakeOverIPAlert(this.ipAddr);
            this.lastAlertTime = currentTime;
        }
    }

    @Override
    public String getIp() {
        return this.ipAddr;
    }
}
