/*
 * Measures TCP connect times from this node to each cluster peer on a background schedule and
 * keeps the latest per-host means for readers. The single-thread scheduler runs doPings, which
 * fetches peers from CheckUtils and hands one pingHost task per peer to a cached pool. It then
 * waits for all of them and publishes the results with a timestamp under latestPingsLock.
 * Scheduling starts in the constructor; schedulePings restarts it after the future has ended, and
 * changePingSchedule swaps the period. Port, period and mute flag are atomics, so setters can
 * change them while a run is in flight.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class ClusterTCPPinger {
    /**
     * Mean stored for a host whose pinging was aborted.
     */
    public static final double NO_MEAN_PING = -1f;
    private static final Logger pingerLogger = CustomLogger.getLogger(ClusterTCPPinger.class);
    private final long potentialPingTimeoutMillis;
    private final long pingTimeoutFloorMillis;
    private final long pingAttempts;
    private final ScheduledExecutorService scheduledExecutor;
    private final Executor pingHostExecutor;
    private ScheduledFuture<?> pingerFuture;
    private final Object latestPingsLock = new Object();
    private List<Pair<String, Double>> latestMeanPings;
    /**
     * Stays 0 until the first run publishes; ClusterPingCheck uses that to tell "no run yet" from
     * "no results".
     */
    private long latestAttemptTimestamp;
    private AtomicLong pingPeriodMillis;
    private AtomicInteger port;
    private AtomicBoolean isMute;

    ClusterTCPPinger(
            int port,
            long pingerPeriodMillis,
            long potentialPingTimeoutMillis,
            long pingTimeoutFloorMillis,
            long pingAttempts) {
        latestMeanPings = Collections.emptyList();
        latestAttemptTimestamp = 0;
        isMute = new AtomicBoolean(false);
        this.port = new AtomicInteger(port);
        pingPeriodMillis = new AtomicLong(pingerPeriodMillis);
        this.potentialPingTimeoutMillis = potentialPingTimeoutMillis;
        this.pingTimeoutFloorMillis = pingTimeoutFloorMillis;
        this.pingAttempts = pingAttempts;
        pingHostExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("HostTCPPinger", true));
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("ScheduledClusterPingExecutor", true));
        // The initial delay equals the period, so no results exist for one period after
        // construction.
        schedulePings();
        pingerLogger.info(String.format("Pinger initialized, port: %d, period: %d", this.port.get(), pingPeriodMillis.get()));
    }

    public void setPort(int port) {
        this.port.set(port);
        pingerLogger.info("Port set to: " + port);
    }

    public synchronized void schedulePings() {
        // A live future means pings are already scheduled; scheduling again would run doPings
        // twice per period.
        if (pingerFuture != null && ! pingerFuture.isDone()) {
            return;
        }
        doSchedule(pingPeriodMillis.get(), pingPeriodMillis.get());
        pingerLogger.info(String.format("Pinger scheduled to run every %d ms", pingPeriodMillis.get()));
    }

    public synchronized void changePingSchedule(long pingerPeriodMillis) {
        if (pingerFuture != null) {
            pingerFuture.cancel(false);
        }
        long old = pingPeriodMillis.get();
        pingPeriodMillis.set(pingerPeriodMillis);
        // The first run after a change waits the larger of the two periods, e.g. going from 120000
        // to 60000 ms waits 120000 ms and then repeats every 60000 ms, while going from 60000 to
        // 180000 ms waits 180000 ms.
        doSchedule(pingPeriodMillis.get() < old ? old : pingPeriodMillis.get(), pingPeriodMillis.get());
        pingerLogger.info(String.format("Pinger period changed from %d ms to %d ms", old, pingPeriodMillis.get()));
    }

    /**
     * Connects up to pingAttempts times and divides the sum of successful connect times by
     * pingAttempts, e.g. 2, 3, 2, 4 and 4 ms over 5 attempts give 3.0. The first failed connect,
     * or any exception, stops the loop and yields NO_MEAN_PING.
     */
    private Pair<DaemonInfo, Double> pingHost(DaemonInfo daemon, long timeoutMillis) {
        TCPPortReachabilityTester tcpPing = new TCPPortReachabilityTester(daemon.getSocket().getAddress(), port.get());
        double sum = 0.0;
        boolean aborted = false;
        try {
            for (int i = 0; i < pingAttempts && ! aborted; ++i) {
                long start = System.currentTimeMillis();
                Pair<Boolean, Optional<TCPPortReachabilityTester.CannotConnectReason>> pair =
                        tcpPing.canConnect(timeoutMillis);
                if (pair.getFirst()) {
                    sum += (System.currentTimeMillis() - start);
                } else {
                    aborted = true;
                }
            }
        }
        catch (Exception e) {
            pingerLogger.warn("Was not able to ping host " + daemon.getHost(), e);
            aborted = true;
        }
        return new Pair<>(daemon, aborted ? NO_MEAN_PING : sum / pingAttempts);
    }

    private void doPings() {
        // A muted run leaves the previous results and timestamp untouched.
        if (isMute.get()) {
            pingerLogger.info("I have been muted");
            return;
        }

        List<DaemonInfo> daemons = CheckUtils.getPeerDaemons();
        // With no peers nothing is published, so the previous results and timestamp stay.
        if (daemons.isEmpty()) return;

        List<CompletableFuture<Pair<DaemonInfo, Double>>> meanPingFutures = new ArrayList<>(daemons.size());
        final long thisRunPingPeriodMillis = pingPeriodMillis.get();
        // If we can have "pingAttempts" pings in our given pingerPeriod,
        // then it makes sense to divide "thisRunPingPeriodMillis" by "pingAttempts",
        // capped at the potential timeout.
        // Otherwise, just go with the floor, so the timeout stays positive.
        final long timeoutMillis =
                pingAttempts < thisRunPingPeriodMillis
                        ? Math.min(potentialPingTimeoutMillis, thisRunPingPeriodMillis / pingAttempts)
                        : pingTimeoutFloorMillis;
        daemons.forEach(daemon -> meanPingFutures.add(
                CompletableFuture.supplyAsync(() -> pingHost(daemon, timeoutMillis), pingHostExecutor)
        ));
        boolean isRunOK = false;
        CompletableFuture<Void> allPings =
                CompletableFuture.allOf(meanPingFutures.toArray(new CompletableFuture[meanPingFutures.size()]));
        try {
            // Wait up to twice the period to allow for hosts that time out.
            allPings.get(thisRunPingPeriodMillis * 2, TimeUnit.MILLISECONDS);
            // Only reached when every task finished within the wait; a timeout or a failed task
            // leaves isRunOK false.
            isRunOK = true;
        } catch (Exception e) {
            pingerLogger.warn("Failed ping run ", e);
        }

        // A failed run publishes an empty list with a fresh timestamp, which ClusterPingCheck
        // reports as RED.
        List<Pair<String, Double>> meanPings = isRunOK ?
                meanPingFutures.stream()
                .map(future -> {
                    Pair<DaemonInfo, Double> pair;
                    try {
                        // All futures are complete once "allPings.get()" above has returned.
                        pair = future.get();
                    } catch (Exception e) {
                        return Optional.<Pair<String, Double>>empty();
                    }
                    String host = pair.getFirst().getHost();
                    Double meanPing = pair.getSecond();
                    pingerLogger.info(String.format("mean tcp ping %s: %f", host, meanPing));
                    return Optional.of(new Pair<>(host, meanPing));
                })
                .filter(Optional::isPresent)
                .collect(Collectors.mapping(Optional::get, Collectors.toList()))
                : Collections.emptyList();
        // The lock keeps the list and its timestamp consistent for getLatestPings.
        synchronized (latestPingsLock) {
            latestMeanPings = meanPings;
            latestAttemptTimestamp = System.currentTimeMillis();
        }
    }

    public Pair<Long, List<Pair<String, Double>>> getLatestPings() {
        synchronized (latestPingsLock) {
            // Copies the list so the caller's view does not change when a later run publishes.
            return new Pair<>(latestAttemptTimestamp, new ArrayList<>(latestMeanPings));
        }
    }

    public synchronized boolean isRunning() {
        // The constructor's schedulePings sets pingerFuture, so it is not null here; a done future
        // means scheduling stopped, for example after a run threw.
        return ! pingerFuture.isDone();
    }

    public void setIsMute(boolean im) {
        isMute.set(im);
    }

    public boolean getIsMute() {
        return isMute.get();
    }
    
    /**
     * With a fixed delay, each run is timed from the end of the previous one, so a slow run pushes
     * later runs back instead of overlapping them.
     */
    private void doSchedule(long delay, long next) {
        pingerFuture = scheduledExecutor.scheduleWithFixedDelay(this::doPings, delay, next, TimeUnit.MILLISECONDS);
    }
}
