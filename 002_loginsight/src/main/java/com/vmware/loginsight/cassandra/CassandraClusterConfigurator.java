/*
 * Keeps the Cassandra cluster's membership, keyspace replication factors and repair schedule in
 * step with the configured distributed nodes, and does the work only while this node is marked
 * leader. A single shared instance holds a ConfigurationHolder for the Cassandra and distributed
 * sections. configure must run first: it loads those sections, checks that at most one keyspace is
 * default, then starts a fixed-rate update task and a self-rescheduling repair chain. Both kinds
 * of task run on one lazily created single-thread scheduler, so they run one at a time. Each
 * update pass drops down nodes that are no longer configured, adjusts replication per keyspace and
 * schedules a full repair after changes; reconfigure adds an immediate pass when distributed
 * config arrives.
 */
package com.vmware.loginsight.cassandra;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.metadata.KeyspaceInfo;
import com.vmware.loginsight.commons.environment.InvalidInstallationRootDirException;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.RepairRequest;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Class to centralize orchestration of Cassandra cluster. Keyspace should not
 * be modified in-line with code elsewhere in package.
 */
public class CassandraClusterConfigurator implements Configurable {
    private static final org.apache.logging.log4j.Logger logger = CustomLogger
            .getLogger(CassandraClusterConfigurator.class);
    /**
     * Created eagerly when the class loads, so instance() always returns this same object.
     */
    private static final CassandraClusterConfigurator instance = new CassandraClusterConfigurator();
    /**
     * Filled by configure and reconfigure; every getConfiguration call below reads from it and
     * declares MissingConfigurationException when a section is absent.
     */
    private ConfigurationHolder configurationHolder;

    // Ensure automatic repairs run at least once per day. This guards against issues where repair may
    // not be scheduled for long or repeated periods of time if errors occur while initiating the repair.
    private static final long MAX_REPAIR_INTERVAL = TimeUnit.DAYS.toMillis(1);

    // Maximum amount of time we will wait for a single node to repair Cassandra
    private static final int REMOTE_NODE_REPAIR_TIMEOUT = (int) TimeUnit.HOURS.toMillis(6);

    /**
     * Built on demand by getExecutor and set back to null by shutdown, so the next getExecutor
     * call creates a fresh executor.
     */
    private ScheduledThreadPoolExecutor scheduledExecutor = null;
    /**
     * Planned start time of the most recently scheduled repair; each pending repair task compares
     * its own start time with this to learn whether a later schedule superseded it.
     */
    private volatile long nextNodetoolRunTime = 0;
    /**
     * Set at construction and after every repair attempt; together with MAX_REPAIR_INTERVAL it
     * decides whether a superseded repair runs anyway.
     */
    private volatile long lastNodetoolRunTime;
    /**
     * Stops startPeriodicUpdates from adding a second fixed-rate task; shutdown clears it.
     */
    private boolean periodicUpdatesScheduled = false;

    // Designates whether node is responsible for performing auto-configuration of Cassandra.
    private AtomicBoolean leader = new AtomicBoolean(false);

    protected CassandraClusterConfigurator() {
        // We listen to changes in distributed config so local Cassandra
        // can be reconfigured when cluster changes.
        configurationHolder = new ConfigurationHolder();
        // Registering both sections is what sectionsInterestedIn later reports, so the instance
        // receives Cassandra and distributed config changes.
        configurationHolder.addSectionInterestedByItself(CassandraConfig.class);
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
        // Starting the clock here means a superseded repair is forced only after the process has
        // been up for a full day.
        lastNodetoolRunTime = System.currentTimeMillis();
    }

    public static CassandraClusterConfigurator instance() {
        return instance;
    }

    /**
     * Read at the start of updateClusterConfiguration and repairCluster; scheduled tasks keep
     * firing on a non-leader but return at once.
     */
    public void setLeader(boolean isLeader) {
        leader.set(isLeader);
    }

    public boolean isLeader() {
        return leader.get();
    }

    /**
     * One update pass: read the cluster status, remove configured-out nodes that are down, re-read
     * the status if anything was found, adjust each keyspace's replication factor, then schedule a
     * full repair if nodes were found.
     */
    protected void updateClusterConfiguration() throws MissingConfigurationException, CassandraException,
            DistributedConfigException {
        if (!leader.get()) {
            logger.info("Cassandra configuration update skipped on non leader node.");
            return;
        }

        logger.info("Updating Cassandra cluster configuration.");

        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);
        DistributedConfig distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);

        ClusterStatus clusterStatus = CassandraUtil.instance().getClusterStatus();

        // May contain multiple entries for given node
        Set<String> configuredHosts = new TinySet<String>();
        // For every daemon, the set collects three forms of address: its resolved host, this
        // node's own detected address (identical on each iteration, so the set keeps it once) and
        // its socket address; any of these matches a Cassandra node.
        for (DaemonInfo daemonInfo : distributedConfig.getDaemons()) {
            configuredHosts.add(NetUtils.findRemoteAddress(daemonInfo.getHost(NetUtils.LOCALHOST)));
            Optional<String> vaIp = NetUtils.findNodeAddress();
            if (!vaIp.isPresent()) {
                logger.info("Not running in VA or can't detect appropriate IP.");
            } else {
                configuredHosts.add(vaIp.get());
            }
            configuredHosts.add(daemonInfo.getSocket().getAddress().getHostAddress());
        }

        // Attempt to clean up any nodes no longer configured as cluster members
        boolean removedNodes = false;

        for (NodeStatus nodeStatus : clusterStatus.getNodeStatuses()) {
            // A Cassandra node whose address matches none of the configured forms is treated as
            // removed from the cluster.
            if (!configuredHosts.contains(nodeStatus.address)) {
                removedNodes = true;
                logger.info("Found removed node " + nodeStatus);
                // A removed node that is still Up is left alone and retried on a later periodic
                // pass, but removedNodes is already true, so a repair is still scheduled.
                if (nodeStatus.status == NodeStatus.STATUS.Up) {
                    logger.warn(String.format("Node %s still online, waiting to remove from cluster.", nodeStatus));
                    continue;
                }

                try {
                    logger.info("Removing dead node " + nodeStatus);
                    // Removal is by host id, then the client disconnects; a failure is logged and
                    // the loop moves on to the next node.
                    CassandraUtil.instance().removeNode(nodeStatus.hostId);
                    CassandraUtil.instance().disconnect();
                } catch (IOException | ProcessExecutionFailure | InvalidInstallationRootDirException e) {
                    logger.error("Failed to remove node from Cassandra cluster.", e);
                }
            }
        }

        if (removedNodes) {
            // Re-read so the node count below reflects the removals that succeeded; nodes still Up
            // or that failed to go remain counted.
            clusterStatus = CassandraUtil.instance().getClusterStatus();
        }
        int cassandraNodeCount = clusterStatus.getNodeStatuses().size();

        // Enforce any changes to replication factor in our keyspaces
        for (KeyspaceInfo keyspaceInfo : cassandraConfig.getKeyspaces()) {
            int targetReplicationFactor = keyspaceInfo.getTargetReplicationFactor();
            String keyspace = keyspaceInfo.getKeyspace();
            // The configured daemon count is the expected count and the Cassandra node count is
            // the active count, so a shortfall blocks replication decreases.
            ensureReplicationFactor(keyspace, targetReplicationFactor, distributedConfig.getDaemons().size(),
                    cassandraNodeCount);
        }
        // Nodes were removed, so data may be left unreplicated. Run a delayed repair
        // in order to ensure any missing data is replicated properly.
        if (removedNodes) {
            logger.info(String.format("Scheduling repair in %d milliseconds.", cassandraConfig.getRepairDelay()));
            // repairAll is true here, so every keyspace is repaired, not only those marked
            // shouldRepair.
            scheduleRepair(cassandraConfig.getRepairDelay(), true);
        }
    }

    /**
     * Protected, so a subclass can replace the CassandraUtil call.
     */
    protected int getCurrentReplicationFactor(String keyspace) throws CassandraException {
        return CassandraUtil.instance().getReplicationFactor(keyspace);
    }

    protected void setReplicationFactor(String keyspace, int replicationFactor) throws CassandraException {
        CassandraUtil.instance().setReplicationFactor(keyspace, replicationFactor);
        logger.info(String.format("Cassandra replication factor for keyspace [ %s ] set to [ %d ]", keyspace,
                replicationFactor));
    }

    /**
     * Calculate ideal replication factor for cluster. Designed to ensure data
     * remains available even if more than 1 node is removed.
     */
    public static int calculateIdealReplicationFactor(int clusterSize) {
        // Uses the natural log; clusters of 0 to 2 nodes replicate to every node. Sizes 3 to 7
        // give 3 (ln 7 is about 1.95), 8 to 20 give 5 (ln 20 is about 3.00), 21 gives 7. Every
        // result from size 3 up is odd.
        if (clusterSize < 3) {
            return clusterSize;
        }
        return 1 + 2 * (int) Math.floor(Math.log(clusterSize));
    }

    /**
     * Ensures the provided keyspace passed is set to the given replication
     * factor. In order to prevent issues with inconsistent or unavailable data,
     * the replication factor is only decreased when all nodes are online.
     * 
     * @param keyspace
     *            Name of keyspace to modify
     * @param targetReplicationFactor
     *            Desired replication factor
     * @param expectedNodeCount
     *            Number of nodes configured for the cluster.
     * @param activeNodeCount
     *            Number of Cassandra node instances in cluster.
     * @throws DistributedConfigException
     * @throws MissingConfigurationException
     */
    public void ensureReplicationFactor(String keyspace, int targetReplicationFactor, int expectedNodeCount,
            int activeNodeCount) throws MissingConfigurationException, DistributedConfigException {

        // A target of zero or below means the factor is derived from the configured node count.
        if (targetReplicationFactor <= 0) {
            targetReplicationFactor = calculateIdealReplicationFactor(expectedNodeCount);
        }

        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);
        // Stays -1 in the warning message if reading the current factor fails.
        int currentReplicationFactor = -1;
        try {
            currentReplicationFactor = getCurrentReplicationFactor(keyspace);
            int effectiveReplicationFactor = targetReplicationFactor;

            // The factor is capped at the number of Cassandra nodes; for example, target 5 with 3
            // nodes gives 3.
            if (activeNodeCount < targetReplicationFactor) {
                logger.info(String.format(
                        "Node count [ %d ] less than target replication factor [ %d ]. Using [ %d ] instead.",
                        activeNodeCount, targetReplicationFactor, activeNodeCount));
                effectiveReplicationFactor = activeNodeCount;
            }

            // Example: current 3, effective 2, 2 of 3 nodes present gives no change; raises are
            // allowed with nodes missing, decreases are not.
            if (effectiveReplicationFactor < currentReplicationFactor && activeNodeCount < expectedNodeCount) {
                logger.warn(String
                        .format("Replication factor for keyspace [ %s ] can only be reduced when all nodes are online. [ %d ] of [ %d ] available.",
                                keyspace, activeNodeCount, expectedNodeCount));
                return;
            }

            if (effectiveReplicationFactor == currentReplicationFactor) {
                logger.info(String.format("Replication factor for keyspace [ %s ] already set to target value [ %d ]",
                        keyspace, effectiveReplicationFactor));
                return;
            }

            setReplicationFactor(keyspace, effectiveReplicationFactor);
            // Scheduling a full repair after the change also moves nextNodetoolRunTime, so any
            // repair already pending skips its run.
            scheduleRepair(cassandraConfig.getRepairDelay(), true);
        } catch (Exception e) {
            logger.warn(String.format(
                    "Unable to update keyspace [ %s ] from current replication factor [ %d ] to target replication factor [ %d ]",
                    keyspace, currentReplicationFactor, targetReplicationFactor), e);
        }
    }

    /**
     * Asks every configured node to repair the selected keyspaces.
     * 
     * @param repairAll
     *            Repair all keyspaces instead of only those marked for repair
     * @throws MissingConfigurationException
     */
    protected void repairCluster(boolean repairAll) throws MissingConfigurationException {
        // A non-leader returns without touching any node, but the caller still records this as a
        // repair run.
        if (!leader.get()) {
            logger.info("Repair may only be initiated by leader node.");
            return;
        }
        long startTime = System.currentTimeMillis();
        logger.info("Initiating repair for Cassandra cluster.");
        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);

        // With repairAll false, only keyspaces marked shouldRepair go into the request; with true,
        // all configured keyspaces do.
        List<String> keyspaces = cassandraConfig.getKeyspaces().stream()
                .filter(k -> repairAll || k.shouldRepair())
                .map(k -> k.getKeyspace())
                .collect(Collectors.toList());

        RepairRequest repairRequest = new RepairRequest(keyspaces);

        DistributedConfig distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
        // Nodes are repaired one after another, each call allowed up to six hours; a Thrift
        // failure on one node is logged and the rest still run. The call blocks the single
        // scheduler thread, so update passes wait until the loop finishes.
        distributedConfig.getDaemons().stream().forEach(node -> {
            try {
                logger.info(String.format("Repairing %s on node %s", StringUtils.join(repairRequest.keyspaces),
                        node.getToken()));
                node.getClientStub(REMOTE_NODE_REPAIR_TIMEOUT).repairCassandra(repairRequest);
                logger.info(String.format("Finished repairing %s on node %s", StringUtils.join(repairRequest.keyspaces),
                        node.getToken()));
            } catch (TException e) {
                logger.error(String.format("Error repairing %s on node %s", StringUtils.join(repairRequest.keyspaces),
                        node.getToken()), e);
            }
        });

        logger.info(String.format("Cassandra repair finished in %d seconds",
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime)));
    }

    /**
     * Synchronized so concurrent callers share one executor; its single core thread makes tasks
     * run one at a time.
     */
    protected synchronized ScheduledThreadPoolExecutor getExecutor() {
        if (scheduledExecutor == null) {
            scheduledExecutor = new ScheduledThreadPoolExecutor(1);
        }
        return scheduledExecutor;
    }

    /**
     * Periodic repairs use this overload, so they cover only keyspaces marked shouldRepair.
     */
    protected void scheduleRepair(long delayMilliseconds) throws MissingConfigurationException {
        scheduleRepair(delayMilliseconds, false);
    }

    /**
     * Every call starts a new delayed task, and that task reschedules itself at the repair
     * interval, forming a chain; a newer call supersedes older pending tasks through
     * nextNodetoolRunTime.
     */
    protected void scheduleRepair(long delayMilliseconds, final boolean repairAll) throws MissingConfigurationException {
        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);
        final long nextRun = System.currentTimeMillis() + delayMilliseconds;
        logger.info(String.format("Scheduling nodetool repair in %d milliseconds.", delayMilliseconds));
        nextNodetoolRunTime = nextRun;
        // Example: a repair is set for T+60000, then an update schedules one for T2; when the
        // first task wakes, nextRun no longer matches, so it skips unless the last run is over a
        // day old.
        getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                //  Check if repair has been rescheduled
                if (nextRun != nextNodetoolRunTime) {
                    // If we are under the max automatic repair threshold, skip repair.
                    if (lastNodetoolRunTime + MAX_REPAIR_INTERVAL > System.currentTimeMillis()) {
                        logger.info("Repair has been rescheduled. Skipping run.");
                        return;
                    }
                    // The forced run goes on to repair and reschedule, so at most a day passes
                    // between repairs even if schedules keep superseding one another.
                    logger.info("Time since last run greater than max repair interval. Repairing...");
                }

                // Catching every exception keeps the chain going: the reschedule below still
                // happens.
                try {
                    repairCluster(repairAll);
                } catch (Exception e) {
                    logger.error(String.format("Error repairing cluster, retrying in %d milliseconds", cassandraConfig
                            .getRepairInterval()), e);
                }
                // Recorded even when the repair failed or returned early on a non-leader node.
                lastNodetoolRunTime = System.currentTimeMillis();
                try {
                    // Continues the chain with a periodic, non-full repair; this also moves
                    // nextNodetoolRunTime past any other pending task.
                    scheduleRepair(cassandraConfig.getRepairInterval());
                } catch (MissingConfigurationException e) {
                    logger.error("Error scheduling repair", e);
                }
            }
        }, delayMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts routine Cassandra repairs.
     * 
     * @throws MissingConfigurationException
     */
    public void schedulePeriodicRepair() throws MissingConfigurationException {
        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);
        // The first periodic repair fires only after one full repair interval, not at once.
        scheduleRepair(cassandraConfig.getRepairInterval());
    }

    /**
     * Schedule single update of cluster configuration.
     */
    public void scheduleUpdate() {
        // Zero delay, but on the single thread it waits behind any running task, such as a long
        // repair.
        getExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    updateClusterConfiguration();
                } catch (MissingConfigurationException | CassandraException | DistributedConfigException e) {
                    logger.error("Failed to update cluster configuration.", e);
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules periodic updates for configuration of Cassandra cluster.
     * 
     * @throws MissingConfigurationException
     */
    public synchronized void startPeriodicUpdates() throws MissingConfigurationException {
        // The config is read before the guard, so a missing section throws even when updates are
        // already scheduled.
        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);
        if (periodicUpdatesScheduled) {
            return;
        }

        // The first pass runs after 30 seconds, then every update interval. Catching the declared
        // exceptions keeps the fixed-rate task alive, since an exception escaping run suppresses
        // all later executions.
        getExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    updateClusterConfiguration();
                } catch (MissingConfigurationException | CassandraException | DistributedConfigException e) {
                    logger.error(String.format("Failed to update cluster configuration. Retrying in %d milliseconds.",
                            cassandraConfig.getUpdateInterval()), e);
                }
            }
        }, TimeUnit.SECONDS.toMillis(30), cassandraConfig.getUpdateInterval(), TimeUnit.MILLISECONDS);
        periodicUpdatesScheduled = true;
    }

    /**
     * Shuts down scheduler for executing tasks.
     */
    public synchronized void shutdown() {
        // Dropping the reference makes the next getExecutor call build a new executor, and
        // clearing the flag lets startPeriodicUpdates schedule again.
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdown();
            scheduledExecutor = null;
        }
        periodicUpdatesScheduled = false;
    }

    /**
     * Initializes this instance with provided configuration data. Passed config
     * data may be Cassandra config or distributed config.
     * 
     * @param configs
     *            List of configs
     * @throws ConfigurationException
     */
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // The holder must take the sections first, because every following step reads from it.
        configurationHolder.configure(configs);
        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);
        CassandraDSL.setLogQueryType(cassandraConfig.isLoggingWriteQueryType());
        // Runs before any task starts, so more than one default keyspace throws and leaves no
        // updates or repairs scheduled.
        validateDefaultKeyspace();
        startPeriodicUpdates();
        schedulePeriodicRepair();

    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // The new sections are checked before the holder takes them.
        CassandraConfig newConfig = ConfigurationHolder.getConfiguration(configs, CassandraConfig.class);
        // A null result means the incoming sections hold no Cassandra config, so only the
        // distributed config changes. Validation comes before the holder takes the sections, so a
        // rejected config is never stored.
        if (newConfig != null) {
            validateDefaultKeyspace(newConfig);
        }
        boolean needsRestart = configurationHolder.reconfigure(configs, dryRun);
        if (!dryRun) {
            // Apply the configured logging of query types
            CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);
            CassandraDSL.setLogQueryType(cassandraConfig.isLoggingWriteQueryType());
            boolean updateRequired = false;
            // Only a section whose class is exactly DistributedConfig triggers an update pass; a
            // Cassandra-only change just updates query logging.
            for (IConfigSectionHandler configSectionHandler : configs) {
                if (configSectionHandler.getClass().equals(DistributedConfig.class)) {
                    updateRequired = true;
                    break;
                }
            }

            if (updateRequired) {
                scheduleUpdate();
            }
            return needsRestart;
        } else {
            return needsRestart;
        }
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        // Reports the two sections registered in the constructor.
        return configurationHolder.sectionsInterestedIn();
    }

    private void validateDefaultKeyspace() throws MissingConfigurationException, ConfigurationException {
        validateDefaultKeyspace(configurationHolder.getConfiguration(CassandraConfig.class));
    }

    /**
     * No default keyspace and one default keyspace both pass; two or more throw
     * ConfigurationException.
     */
    private void validateDefaultKeyspace(final CassandraConfig cassandraConfig) throws ConfigurationException {
        int numberOfDefaultKeyspaces = 0;
        for (KeyspaceInfo keyspace : cassandraConfig.getKeyspaces()) {
            if (keyspace.isDefault()) {
                ++numberOfDefaultKeyspaces;
            }
        }
        if (1 < numberOfDefaultKeyspaces) {
            throw new ConfigurationException("Multiple default keyspaces were found");
        }
    }
}
