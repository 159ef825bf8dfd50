/*
 * Reports whether this node can reach its cluster peers over TCP, judged from the mean ping times
 * that a ClusterTCPPinger gathers in the background. The pinger is created on the first check in
 * cluster mode, using the period and port captured from CheckUtils at construction. The setters
 * update those values and forward them to the pinger once it exists. A check is RED when a
 * finished run left no results, or when any peer had a failed ping or a mean above one second;
 * otherwise it is GREEN.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class ClusterPingCheck extends AbstractCheck {

    private static final Logger logger = CustomLogger.getLogger(ClusterPingCheck.class);
    public static final String NAME = "cluster-tcp-ping-check";
    /**
     * 1000.0 ms; a mean strictly above this marks the check RED.
     */
    private static final Double PING_RED_THRESHOLD = (double)TimeUnit.SECONDS.toMillis(1);
    private  int clusterTCPPingPeriodSeconds;
    private int port;
    private ClusterTCPPinger pinger;
    /**
     * Kept so that a mute request made before the pinger exists is applied when the pinger is
     * built.
     */
    private boolean pingerEnabled;

    public ClusterPingCheck() {
        // Read once here; later changes must come through setNewPingPeriodSeconds and setNewPort.
        this.clusterTCPPingPeriodSeconds = CheckUtils.getClusterTCPPingPeriodSeconds();
        this.port = CheckUtils.getHTTPPort();
        this.pinger = null;
        this.pingerEnabled = true;
    }

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {
        // Without a distributed-config supplier the mode is unknown, so the check fails to execute
        // instead of guessing.
        boolean isStandalone = CheckUtils.isStandalone().orElseThrow(() -> {
            final String msg = "Cannot determine if running in standalone mode";
            logger.warn(msg);
            return new CheckFailedToExecuteException(msg);
        });

        if (isStandalone) {
            // If standalone, no peers - hence no network.
            return new CheckResult(getName(), emptyResult(), CheckResult.Status.GREEN, "");
        }
        // The new pinger waits one full period before its first run, so there is nothing to judge
        // yet.
        if (pinger == null) {
            instantiatePinger();
            // No pings have run yet, so report an empty green result.
            return new CheckResult(getName(), emptyResult(), CheckResult.Status.GREEN, "");
        }

        // A run that throws ends the scheduled future, so this restarts pinging on the next check.
        if (! pinger.isRunning()) {
            pinger.schedulePings();
        }
        Pair<Long, List<Pair<String, Double>>> latestPings = pinger.getLatestPings();
        long latestTimestamp = latestPings.getFirst();
        List<Pair<String, Double>> pings = latestPings.getSecond();
        // Timestamp 0 means no run has finished; an empty list after that means a run had peers
        // but timed out or had a failing task.
        if (latestTimestamp > 0 && pings.isEmpty() && ! isStandalone)
            // We don't reach anybody except us - and we are in a cluster - this means an error
            return new CheckResult(
                    getName(), emptyResult(), CheckResult.Status.RED,
                    "Cannot reach other peers using TCP. Please verify your network."
            );
        // NO_MEAN_PING marks a peer where an attempt failed; e.g. means 3.0 and -1.0 give RED,
        // while 3.0 and 999.0 give GREEN.
        CheckResult.Status s = pings.stream()
                .map(Pair::getSecond)
                .anyMatch(meanPing -> meanPing == ClusterTCPPinger.NO_MEAN_PING || meanPing > PING_RED_THRESHOLD)
                ? CheckResult.Status.RED
                : CheckResult.Status.GREEN;
        String suggestion = s.equals(CheckResult.Status.RED) ? "Please verify your network" : "";
        return new CheckResult(getName(), jsonResult(pings), s, suggestion);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }

    /**
     * Ignores unchanged or non-positive periods; a valid period is converted to milliseconds and
     * reschedules an existing pinger.
     */
    public synchronized void setNewPingPeriodSeconds(int period) {
        if (period == clusterTCPPingPeriodSeconds) return;
        if (period < 1) {
            logger.warn("Period cannot be " + period);
            return;
        }
        clusterTCPPingPeriodSeconds = period;
        if (pinger != null) {
            pinger.changePingSchedule(TimeUnit.SECONDS.toMillis(clusterTCPPingPeriodSeconds));
        }
    }

    /**
     * Same rules as the period setter: unchanged or non-positive ports are ignored.
     */
    public synchronized void setNewPort(int port) {
        if (port == this.port) return;
        if (port < 1) {
            logger.warn("Port cannot be " + port);
            return;
        }
        this.port = port;
        if (pinger != null) {
            pinger.setPort(port);
        }
    }

    /**
     * Muting stops new runs from publishing but keeps the last results, so checks go on reporting
     * them.
     */
    public synchronized void setIsPingerEnabled(boolean enabled) {
        pingerEnabled = enabled;
        if (pinger != null) {
            pinger.setIsMute(!enabled);
        }
    }

    private synchronized void instantiatePinger() {
        logger.info("Instantiating pinger");
        // Uses a 5 s cap and a 1 s floor for each connect timeout, with 5 attempts per host per
        // run.
        pinger = new ClusterTCPPinger(
                port,
                TimeUnit.SECONDS.toMillis(clusterTCPPingPeriodSeconds),
                TimeUnit.SECONDS.toMillis(5),
                TimeUnit.SECONDS.toMillis(1),
                5
        );
        pinger.setIsMute(! pingerEnabled);
    }

    /**
     * Flattens pairs into one array alternating host and mean, e.g. [("a",3.0)] gives
     * {"tcp-pings":["a","3.00 ms"]}; a failed host shows "-1.00 ms".
     */
    private String jsonResult(List<Pair<String, Double>> lst) {
        if (lst.isEmpty()) {
            return emptyResult();
        }
        ObjectNode node = JsonUtils.newObject();
        ArrayNode arr = JsonUtils.newArray();
        lst.forEach(pair -> {
            arr.add(pair.getFirst());
            arr.add(String.format("%.2f ms", pair.getSecond()));
        });
        node.put("tcp-pings", arr);
        return node.toString();
    }

    private String emptyResult() {
        return "{\"tcp-pings\":[]}";
    }
}
