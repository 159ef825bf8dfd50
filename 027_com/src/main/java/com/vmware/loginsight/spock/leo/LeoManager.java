/*
 * Owns the Leo clustering instance: start builds it from the configured parameters, messages are
 * clustered through it, and one scheduler thread keeps its cluster model in sync with stored data.
 * Scheduled tasks sync the model now and then, requests can add extra syncs, and a separate task
 * resets the model's last-update timestamp to force a full sync. When the model reports overflow,
 * clustering disables itself, and one alert thread notifies and shuts the manager down without a
 * final write. Reconfiguration checks the SpockConfig values, copies them into fields and restarts
 * when a value Leo is built from changes; start and shutdown hold lifecycleLock.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SpockConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.spock.util.SpockDataFactory;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.Logger;

/**
 * Manages the leo algorithm instance
 */
public class LeoManager extends SpockDataFactory implements Configurable, ClusterModelUpdater {
    private static Logger logger = CustomLogger.getLogger(LeoManager.class);

    private final Set<Class<? extends IConfigSectionHandler>> configSections =
        Collections.singleton(SpockConfig.class);

    /**
     * Null before start and after shutdown; callers treat null as "not running".
     */
    protected Leo leo;

    // leo configuration
    private int numFeatures = 10;
    private double threshold = 0.6f;
    private long maxLeaders = 75000L;
    private int indexMaxHeight = 3;
    private int indexMaxNodes = 800000;
    private int indexCacheSize = 5000;
    /**
     * Both periods are in milliseconds and are read only by start, so a change takes effect at the
     * next start.
     */
    private long dbCommitPeriodMillis = TimeUnit.SECONDS.toMillis(SpockConfig.DEFAULT_LEO_DB_UPDATE_INTERVAL_SECONDS);
    private long dbFullSyncPeriodMillis = TimeUnit.SECONDS.toMillis(SpockConfig.DEFAULT_LEO_FULL_SYNC_INTERVAL_SECONDS);
    private boolean cassandraEnabled = true;

    private Object lifecycleLock = new Object();
    private ScheduledThreadPoolExecutor leoScheduler;
    /**
     * enabled can be turned off by an overflow or by setEnabled, while configEnabled keeps the
     * last configured value.
     */
    private boolean enabled = true;
    private boolean configEnabled = true;   // automatically updated by reconfigure
    private int smartRandomFilterVersion = 0;

    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isConfigEnabled() {
        return configEnabled;
    }

    public boolean isInitialized() {
        return (leo != null);
    }

    /**
     * Returns the leader guid for the message, or null when Leo is not started or is disabled.
     * Leaders that already existed are added to updatedLeaders for a later updateLocalClusterModel
     * call, and new ones are not added.
     */
    public Long processWithDelay(LogMessage logMessage, List<LeoLeader<Long>> updatedLeaders) {
        Long guid = null;
        if ((leo != null)) {
            // The check runs before clustering, so the message that detects an overflow is not
            // clustered and gets null.
            checkForOverflow();
            if (enabled) {
                Pair<LeoLeader<Long>, Boolean> result = leo.cluster(logMessage);
                guid = result.getFirst().getGuid();
                boolean isNew = result.getSecond();
                if(!isNew) {
                    updatedLeaders.add(result.getFirst());
                }
            }
        }
        return guid;
    }

    public void updateLocalClusterModel(List<LeoLeader<Long>> updatedLeaders) {
        if (leo != null) {
            leo.updateLocalClusterModel(updatedLeaders);
        }
    }

    public long getMaxLeaders() {
        return maxLeaders;
    }

    private AtomicBoolean overflowed = new AtomicBoolean(false);
    /**
     *  Called from processWithDelay 
     *  Stop execution after enough ingestion. Alert user.
     */
    private void checkForOverflow() {
        // The snapshot picks out calls that saw clustering enabled but find it disabled now. The
        // synchronized test of overflowed starts the alert thread only once until start clears the
        // flag.
        boolean wasEnabled = enabled;
        if (enabled && isOverflow()) {
            setEnabled(false);
        }
        if (wasEnabled && !enabled) {
            synchronized (overflowed) {
                if (!overflowed.get()) { 
                    overflowed.set(true);
                    // The alert runs on its own thread, so the ingesting caller does not wait for
                    // the notification or for shutdown's wait of up to 10 seconds.
                    new Thread(overflowAlertThread).start();
                }
            }
        }
    }

    /**
     * Reports the model size, sends the alert only if a shared notifier exists, and then stops
     * without a final write.
     */
    private Thread overflowAlertThread = new Thread() { public void run() {
        logger.error("Disabling Leo due to cluster model overflow");
        final String summary = "Log Insight - Schema Discovery failure";
        final String details = new StringBuilder()
            .append("Schema Discovery has detected ")
            .append(leo.getClusterModel().size())
            .append(" event types.  ")
            .append("This large number of event types indicates that Schema Discovery is unable to process your logs correctly, and could impact ingestion and query performance.\n\n")
            .append("To ensure that ")
            .append("Log Insight")
            .append(" performance is not degraded, Schema Discovery has been disabled.")
            .toString();
        AlertNotifier notifier = AlertNotifier.getSharedInstance();
        if(notifier != null) {
            notifier.sendAlertNotification(SystemAlert.createFromConfiguration(notifier.currentConfigurations(), summary, details));
        }
        // enabled stays false, so start does nothing afterwards until setEnabled(true). A
        // reconfigure that enables Leo also counts as a change and restarts it.
        shutdown(false);
    }};


    protected boolean isOverflow() {
        return leo.getClusterModel().isOverflow();
    }

    public boolean isOverflowed() {
        return overflowed.get();
    }
    
    /**
     * Online learning Algorithm of dynamic clustering
     */
    public void start() {
        // When disabled, start does nothing, and restart then only stops the manager.
        if(!enabled) {
            return;
        }
        if(leoScheduler == null) {
            synchronized(lifecycleLock) {
                logger.info("LeoManager is starting.");
                @SuppressWarnings("unchecked")
                final ClusterModel<Long> model = new ClusterModel<Long>(maxLeaders, indexMaxHeight, indexMaxNodes, indexCacheSize);
                // Leo and its model are built from the current fields, so changes to them need a
                // restart to apply.
                leo = new Leo(this, numFeatures, threshold, smartRandomFilterVersion, model);
                leoScheduler = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("LeoScheduler"));
                leoScheduler.execute(syncClusterModel);  // kick it off immediately
                // The first periodic sync comes at a random delay between 0 and one commit period,
                // after the immediate run.
                leoScheduler.scheduleWithFixedDelay(syncClusterModel, (long)(Math.random() * dbCommitPeriodMillis), dbCommitPeriodMillis, TimeUnit.MILLISECONDS);
                leoScheduler.scheduleWithFixedDelay(new Runnable() { public void run() {
                    leo.getClusterModel().setLastUpdateTimestamp(0); // trigger full cluster model sync
                }}, (long)((1 + Math.random()) * dbFullSyncPeriodMillis), dbFullSyncPeriodMillis, TimeUnit.MILLISECONDS);
                // Delayed tasks are dropped on shutdown, so awaitTermination waits only for a task
                // already running.
                leoScheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                // Clearing the flag lets a new overflow after this start raise a new alert.
                overflowed.set(false);
            }
        } else {
            logger.info("LeoManager was already started.");
        }
    }

    private long nextClusterUpdate = Long.MIN_VALUE;
    private ScheduledFuture<?> pendingClusterUpdate;
    /**
     * Adds at most one pending sync, 10 seconds ahead. For example, a request at t=0 schedules one
     * and sets the next allowed time to 10,000; a request at t=5,000 is ignored; a request at
     * t=12,000 schedules again if the earlier sync is done.
     */
    public void requestClusterModelUpdate() {
        long now = System.currentTimeMillis();
        if (nextClusterUpdate < now && (pendingClusterUpdate == null || pendingClusterUpdate.isDone())) {
            logger.info("Scheduling cluster model update in " + MIN_CLUSTER_UPDATE_INTERVAL_SECONDS + " sec");
            pendingClusterUpdate = leoScheduler.schedule(syncClusterModel, MIN_CLUSTER_UPDATE_INTERVAL_SECONDS, TimeUnit.SECONDS);
            nextClusterUpdate = now + TimeUnit.SECONDS.toMillis(MIN_CLUSTER_UPDATE_INTERVAL_SECONDS);
        }
    }
    private Runnable syncClusterModel = new Runnable() {
        private long totalDuration = 0L;
        private int nUpdates = 0;
        public void run() {
            StopWatch timer = new StopWatch();
            timer.start();
            try {
                // The model's isNormal result is passed as the load flag. Any exception is logged,
                // so the periodic schedule keeps running.
                updateClusterModel(leo.getClusterModel().isNormal());
            } catch (Exception e) {
                logger.error("Exception while updating cluster model: " + e, e);
            }
            timer.stop();
            long duration = timer.getTime();
            logger.debug("Cluster model updated in " + (duration / 1000.0F) + " sec");
            totalDuration += duration;
            // The post-increment logs on runs 1, 11, 21 and so on. On the first run nUpdates is 1
            // when the average is taken, so the average equals that run's time.
            if ((nUpdates++ % 10) == 0) {
                logger.info("Average duration for full cluster model update: " + (totalDuration / nUpdates) + " msec");
                logger.info("Local cluster model size=" +  leo.getClusterModel().size());
            }
        }
    }; 

    /**
     * Graceful exit
     */
    public void shutdown() {
        shutdown(true);
    }
    
    private void shutdown(boolean updateClusterModel) {
        synchronized(lifecycleLock) {
            // The final write happens only when Leo exists and the caller asks for it; the
            // overflow path and restart(false) skip it.
            if (leo != null && updateClusterModel) {
                updateClusterModel(false, true);    // do a final write which won't log an error on failure
            }
            if(leoScheduler != null) {
                leoScheduler.shutdown();
                try {
                    // Waits up to 10 seconds for a running task, then shutdownNow interrupts what
                    // is left. An interrupted wait restores the interrupt flag.
                    leoScheduler.awaitTermination(10, TimeUnit.SECONDS);
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                leoScheduler.shutdownNow();
                leoScheduler = null;
                // leo is cleared only when a scheduler existed, so a manager that was never
                // started keeps its null state.
                leo = null;
                logger.info("Leo manager stopped");
            }
        }
    }

    /**
     * Restart upon configuration change
     * Do not write to Cassandra, if requested
     */
    public void restart() {
        restart(true);
    }
    /**
     * Stops the manager, with or without a final write, then starts it again; start does nothing
     * if clustering is disabled.
     */
    public void restart(boolean updateClusterModel) {
        logger.debug("Restarting Leo manager");
        shutdown(updateClusterModel);
        start();
        logger.info("Leo manager restarted");
    }

    /**
     * Admin change
     */
    public void setEnabled(boolean enabled) {
        // Only changes the flag. Clustering stops at once, and scheduled syncs do nothing, because
        // updateClusterModel checks isEnabled, but the scheduler keeps running.
        this.enabled = enabled;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs)
            throws ConfigurationException {

        reconfigure(configs, false);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs,
            boolean dryRun) throws ConfigurationException {

        // A dry run checks nothing, and the method returns false in every case.
        if (!dryRun) {
            SpockConfig config = (SpockConfig)ConfigurationHolder.getConfiguration(configs, SpockConfig.class);
            if(config != null) {
                boolean restart = false;

                // The threshold must lie in [0, 1], the index height between 1 and numFeatures,
                // and the commit interval must be at least one second in milliseconds.
                if (config.getLeoThreshold() < 0 || config.getLeoThreshold() > 1 ||
                    config.getLeoNumFeatures() < 1 ||
                    config.getLeoMaxLeaders() < 1 ||
                    config.getLeoIndexMaxHeight() < 1 || config.getLeoIndexMaxHeight() > config.getLeoNumFeatures() ||
                    config.getLeoIndexMaxNodes() < 0 ||
                    config.getLeoIndexCacheSize() < 1 ||
                    TimeUnit.SECONDS.toMillis(config.getLeoDbUpdateIntervalSeconds()) < 1) {

                    // The exception comes before any field is assigned, so an invalid section
                    // leaves the whole configuration unchanged.
                    throw new ConfigurationException("Invalid configuration");
                }

                // Each value is compared before it is overwritten. The two periods do not trigger
                // a restart and wait for the next start.
                restart |= enabled != config.getLeoEnabled();
                configEnabled = enabled = config.getLeoEnabled();
                restart |= cassandraEnabled != config.isCassandraEnabled();
                cassandraEnabled = config.isCassandraEnabled();
                restart |= threshold != config.getLeoThreshold();
                threshold = config.getLeoThreshold();
                restart |= numFeatures != config.getLeoNumFeatures();
                numFeatures = config.getLeoNumFeatures();
                restart |= maxLeaders != config.getLeoMaxLeaders();
                maxLeaders = config.getLeoMaxLeaders();
                restart |= indexMaxHeight != config.getLeoIndexMaxHeight();
                indexMaxHeight = config.getLeoIndexMaxHeight();
                restart |= indexMaxNodes != config.getLeoIndexMaxNodes();
                indexMaxNodes = config.getLeoIndexMaxNodes();
                restart |= indexCacheSize != config.getLeoIndexCacheSize();
                indexCacheSize = config.getLeoIndexCacheSize();
                dbCommitPeriodMillis = TimeUnit.SECONDS.toMillis(config.getLeoDbUpdateIntervalSeconds());
                dbFullSyncPeriodMillis = TimeUnit.SECONDS.toMillis(config.getLeoFullSyncIntervalSeconds());
                // The filter version is applied in place, without a restart; with no Leo running,
                // the constructor picks it up at the next start.
                if (smartRandomFilterVersion != config.getLeoRandomFilterVersion() && leo != null) {
                    leo.resetBowExtractor(numFeatures, config.getLeoRandomFilterVersion());
                }
                smartRandomFilterVersion = config.getLeoRandomFilterVersion();

                if (restart) {
                    // A restart here uses restart(true), so a final write comes before the stop.
                    restart();
                }

                logger.info(this.getClass().getName() + " has been reconfigured successfully");
            }
        }
        return false;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    protected boolean updateClusterModel(boolean load) {
        return updateClusterModel(load, false);
    }
    /**
     * Returns true only when clustering is enabled and the update succeeds. Only SpockException is
     * caught here, so other exceptions reach the caller, such as the catch in syncClusterModel.
     */
    protected boolean updateClusterModel(boolean load, boolean exceptionExpected) {
        if (isEnabled()) {
            try {
                getSpockData().updateClusters(leo.getClusterModel(), load);
                return true;
            } catch( SpockException e) {
                if (exceptionExpected) {
                    logger.info("Cluster model update returned non-gracefully");
                } else {
                    logger.error("Exception during cluster model update: " + e, e);
                }
            }
        }
        return false;
    }

    /**
     * Minimum spacing between updates added by requestClusterModelUpdate, which also serves as
     * their delay.
     */
    private static final long 
        MIN_CLUSTER_UPDATE_INTERVAL_SECONDS = 10;
}
