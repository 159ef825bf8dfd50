/*
 * Tracks when each host and source pair last sent logs, and raises dormant-host alerts. observe
 * turns each message into a cache update that a single worker thread applies, keeping the latest
 * time for each lowercased host@source key; updateToDatabase later drains that cache into
 * HostCassandraDatabase. A static scheduler shared by all instances periodically finds hosts that
 * have been silent past a configured threshold and are not yet flagged, sends one alert for them
 * and marks them flagged in the database. Writing a fresh report clears the flag, so a host that
 * goes quiet again can be alerted again.
 */
package com.vmware.loginsight.ingestion.misc;

import static com.vmware.loginsight.ingestion.misc.Constants.DORMANT_HOST_ALERT_LOGGING;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.ingestion.IngestionAlertSender;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class HostInfoUpdater extends AbstractLogMessagesObserver {

    private static final Logger logger = CustomLogger.getLogger(HostInfoUpdater.class);
    /**
     * Static and replaced by scheduleDormantHostsAlert once shut down, so every instance shares
     * whichever scheduler is current.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("DormantHostAlertScheduler"));
    private final HostCassandraDatabase database;
    /**
     * Keyed by lowercased host@source; only the funnel thread adds or changes entries, and
     * updateToDatabase removes them.
     */
    private final Map<String, IngestionHostInfo> hostCache;

    /**
     * A single worker applies cache updates in submission order, so updates in updateCache never
     * race each other. The queue holds 81,920 tasks (20*1024*4). When it is full, the
     * oldest pending update is dropped instead of blocking ingestion.
     */
    protected final ThreadPoolExecutor updateFunnel =
            new ThreadPoolExecutor(
                    1,
                    1,
                    0,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(20 * 1024 * 4),
                    new NamedThreadFactory("HostInfoUpdater"),
                    new ThreadPoolExecutor.DiscardOldestPolicy() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                            // Runs when the queue is full. The head of the queue, which is the
                            // oldest task, is removed and cancelled, since submit queues
                            // FutureTasks; the new task is then retried. After shutdown the new
                            // task is silently dropped.
                            if (!e.isShutdown()) {
                                Runnable dropped = e.getQueue().poll();
                                if (dropped instanceof Future) {
                                    ((Future<?>) dropped).cancel(false);
                                }
                                e.execute(r);
                            }
                        }
                    });

    public HostInfoUpdater() {
        this.database = HostCassandraDatabase.getInstance();
        this.hostCache = new ConcurrentHashMap<>();
    }

    @Override
    public void observe(List<LogMessage> messages) {
        for (LogMessage msg : messages) {
            Map<String, LogField> fields = msg.getFields();
            LogField host = null;
            LogField source = null;

            if (fields != null) {
                host = fields.get("hostname");
                if (fields.containsKey("vc_event_type")) {
                    // For vcEvent receiver, since vc event doesn't have field "originated from"
                    // use hostname as a surrogate.
                    source = host;
                } else {
                    source = fields.get("__li_source_path");
                }
            }

            // Missing fields, or a missing field map, become empty strings, which the database
            // stores as its sentinel values.
            updateCache(host == null ? "" : host.getValue(),
                    source == null ? "" : source.getValue(),
                    msg.getTimestamp());
        }
    }

    public int getNumberOfHostsInCache()
    {
      return this.hostCache.size();
    }
    /**
     * Drains the cache by removing each entry as it is collected, so the next report for a host
     * starts a new entry. If the write fails, the error is only logged and the drained hosts are
     * not put back.
     */
    public void updateToDatabase() {
        List<IngestionHostInfo> hosts = new ArrayList<>();
        for (Iterator<Entry<String, IngestionHostInfo>> iter = this.hostCache.entrySet().iterator(); iter.hasNext();) {
            Entry<String, IngestionHostInfo> nextHost = iter.next();
            hosts.add(nextHost.getValue());
            iter.remove();
        }
        try {
            int updated = this.database.updateHosts(hosts);
            logger.info("Updated " + updated + " host informations to database");
        } catch (CassandraException e) {
            logger.error("Failed to update host information to database", e);
        } catch (Throwable ex) {
            logger.error("Unexpected Exception", ex);
        }
    }

    /**
     * Keeps hosts last seen before timeToCheck whose alert flag is not set, so an alerted host is
     * skipped until updateHosts writes a newer time with the flag false.
     */
    private static class LastReceivedFilter implements HostCassandraDatabase.Filter {

        private long timeToCheck = 0;

        LastReceivedFilter(long time) {
            this.timeToCheck = time;
        }

        @Override
        public boolean filter(IngestionHostInfo hostInfo) {
            return ((hostInfo.getLastReceived() < this.timeToCheck) && !hostInfo.isAlertFlag());
        }

    }

    /**
     * Stops any current polling, then restarts it with no initial delay if dormant alerts are
     * enabled.
     */
    public void resetDormantHostsAlert(AlertsConfig alertsConfig) {
        shutdownScheduler();
        long waitTime = 0;
        if (alertsConfig.getDmtEnabled())
            scheduleDormantHostsAlert(alertsConfig, waitTime);
    }

    /**
     * Each call adds another fixed-rate task to the current scheduler; resetDormantHostsAlert
     * shuts the old scheduler down before calling this.
     */
    public void scheduleDormantHostsAlert(AlertsConfig alertsConfig, long initialDelay)
    {
        if (!alertsConfig.getDmtEnabled()) {
            logger.info(DORMANT_HOST_ALERT_LOGGING + "Shutting down the Alert Feature since alerting was turned off");
            shutdownScheduler();
            return;
        }
        // A shut-down executor rejects new tasks, so a fresh one is made before scheduling.
        if ( HostInfoUpdater.scheduler.isShutdown()) {
            HostInfoUpdater.scheduler = Executors.newSingleThreadScheduledExecutor(
                    new NamedThreadFactory("DormantHostAlertScheduler"));
        }
        logger.info(DORMANT_HOST_ALERT_LOGGING + "Alerting turned on, so scheduling polling tasks with rate:" + alertsConfig.getDormantAlertPollingPeriod() + " sec");
        // The period is getDormantAlertPollingPeriod in seconds; e.g. a delay of 0 and a period of
        // 300 runs once at once, then every five minutes.
        this.scheduler.scheduleAtFixedRate(() -> sendDormantHostsAlertTask(alertsConfig), initialDelay, alertsConfig.getDormantAlertPollingPeriod(), TimeUnit.SECONDS);
    }

    /**
     * Catches every Exception because an exception escaping a fixed-rate task stops all of its
     * later runs.
     */
    private boolean sendDormantHostsAlertTask(AlertsConfig alertsConfig)
    {
        try {
            return this.sendDormantHostsSystemAlert(alertsConfig, false);
        }
        catch (Exception e)
        {
            logger.error("Failed to send the Dormant Hosts Alert." + e.getMessage());
            return false;
        }
    }

    public void shutdownScheduler() {
        if (scheduler.isShutdown()) {
            logger.info(DORMANT_HOST_ALERT_LOGGING + "the scheduler is already shutdown");
            return;
        }
        logger.info(DORMANT_HOST_ALERT_LOGGING + "The scheduler will be  shutdown");
        // shutdownNow interrupts a running poll and drops pending runs; the next
        // scheduleDormantHostsAlert builds a new executor.
        this.scheduler.shutdownNow();
    }

    public boolean isSchedulerShutdown() {
        return this.scheduler.isShutdown();
    }

    public List<IngestionHostInfo> fetchDormantHosts(AlertsConfig alertsConfig)
    {
        // The threshold is in seconds; e.g. 3,600 at now = T keeps hosts last seen before T minus
        // 3,600,000 ms. The long multiply keeps large thresholds from overflowing int.
        long timeToCheck = System.currentTimeMillis() - (alertsConfig.getDormantHostsAlertThresholdSec() * 1000L);
        LastReceivedFilter lastReceivedFilter = new LastReceivedFilter(timeToCheck);
        List<IngestionHostInfo> dormantHosts = null;

        try {
            // retrieve also drops rows older than the hosts TTL, so hosts silent longer than that
            // are never reported.
            dormantHosts = this.database.retrieve(lastReceivedFilter, null, null, 1, Integer.MAX_VALUE).getSecond();
            if (dormantHosts == null || dormantHosts.size() <= 0)
                logger.info(DORMANT_HOST_ALERT_LOGGING + "No Dormant Hosts found for the given threshold time:" + timeToCheck);
        } catch (CassandraException e) {
            logger.error(DORMANT_HOST_ALERT_LOGGING + "Failed to retrieve dormant hosts from database", e);
            // null means the lookup failed, while an empty list means no host matched.
            return null;
        }
        catch (Throwable ex) {
            logger.error(DORMANT_HOST_ALERT_LOGGING + "Unexpected Exception while retrieving dormant hosts from database", ex);
            return null;
        }
        // With a whitelist, only hosts whose stored, lowercased name it contains are kept; without
        // one, all dormant hosts stay.
        if (dormantHosts != null && alertsConfig.getDormantHostsAlertWhitelist() != null) {
            dormantHosts = dormantHosts.stream().filter(h -> alertsConfig.getDormantHostsAlertWhitelist().contains(h.getHostName()))
                    .collect(Collectors.toList());
        }
        return dormantHosts;
    }

    /**
     * Returns true only when dormant hosts were found and their flags were written. With
     * forTesting the alert is not sent, but the flags are still set in the database.
     */
    public boolean sendDormantHostsSystemAlert(AlertsConfig alertsConfig, boolean forTesting)
    {
        IngestionAlertSender IA = new IngestionAlertSender();
        List<IngestionHostInfo> dormantHosts = null;
        //get the dormant hosts
        dormantHosts = fetchDormantHosts(alertsConfig);
        if (dormantHosts == null || dormantHosts.size() <= 0)
            return false;
        if (!forTesting)
            IA.raiseDormantHostAlert(dormantHosts, alertsConfig);
        List<IngestionHostInfo> dormantHostsToDb = new ArrayList<>(dormantHosts.size());

        for (IngestionHostInfo host : dormantHosts) {
            // Flagged so the next poll's LastReceivedFilter skips these hosts.
            host.setAlertFlag(true);
            dormantHostsToDb.add(host);
        }

        try {
            int size = this.database.updateHostsAlertFlag(dormantHostsToDb);
            logger.info(DORMANT_HOST_ALERT_LOGGING + "Updated number of records in the database with alert flag to true:" + size);
        } catch (CassandraException e) {
            logger.error(DORMANT_HOST_ALERT_LOGGING + "Failed to update alert flag for dormant hosts in the database", e);
            return false;
        } catch (Throwable ex) {
            logger.error(DORMANT_HOST_ALERT_LOGGING + "Unexpected Exception while updating the alert flag in database", ex);
            return false;
        }

        return true;
    }

    /**
     * Queued on the single-worker funnel, so calls from any thread are applied one at a time in
     * submission order; the cache lags observe until the task runs.
     */
    private void updateCache(String hostName, String source, long time) {
        this.updateFunnel.submit(
                new Callable<Void>() {
                    @Override
                    public Void call() throws IOException, InterruptedException {
                        String lcHostName = hostName.toLowerCase();
                        String lcSource = source.toLowerCase();
                        String key = lcHostName + "@" + lcSource;
                        // compute runs atomically for each key, and an existing entry only ever
                        // moves to a later time, so out-of-order messages never move it back.
                        // Example: stored 500, then 400 leaves 500, then 700 gives 700.
                        hostCache.compute(key, (k, existing) -> {
                            if (existing == null) {
                                return new IngestionHostInfo(lcHostName, lcSource, time, false);
                            }
                            // The same lock that updateHosts holds while it reads and writes this
                            // object.
                            synchronized (existing) {
                                if (time > existing.lastReceived) {
                                    existing.lastReceived = time;
                                }
                            }
                            return existing;
                        });
                        return null;
                    }
                });
    }

    /**
     * Submits an empty marker; with one worker running tasks in order, its completion means every
     * earlier update has run. If a full queue later drops the marker, get throws
     * CancellationException.
     */
    public void waitForUpdates() throws InterruptedException, ExecutionException {
        Future<?> future =
                this.updateFunnel.submit(
                        new Runnable() {
                            @Override
                            public void run() {}
                        });
        future.get();
    }
}
