/*
 * Watches a Cassandra cluster for nodes that are reported down but still answer direct pings, and
 * restarts Cassandra when this persists. start schedules validateClusterStatus on a single-thread
 * executor at the configured interval, and stop shuts that executor down. Each run reads the
 * cluster status and maps node addresses to configured daemons through getDaemonInfo. It then
 * pings each down node's daemon over RPC. unreachableNodesCount is kept across runs and holds, per
 * daemon, how often it was seen down yet pingable since it last showed up. The third such sighting
 * makes isStatusOutOfSync return true and triggers a restart.
 */
package com.vmware.loginsight.cassandra;

import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.yammer.metrics.core.Counter;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class FailureTolerantCassandraServerController extends CassandraServerController {
    private static final Logger logger = CustomLogger.getLogger(FailureTolerantCassandraServerController.class);

    /**
     * Ten seconds as int milliseconds (10000), the timeout for each daemon ping, so an
     * unresponsive host bounds how long a single validation run waits.
     */
    private static final int DAEMON_RPC_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);

    /**
     * Replaced on every start and set to null on stop, so at most one validation loop belongs to
     * this controller.
     */
    private ScheduledThreadPoolExecutor scheduledExecutor = null;

    /**
     * Lazily created by getServiceInstance and then returned on every later call.
     */
    private static CassandraServerController instance = null;

    /**
     * Counts per daemon; an entry is set back to zero when its node is seen up, and the whole map
     * is cleared when no node is down or after a restart.
     */
    private final Map<DaemonInfo, Integer> unreachableNodesCount = new ConcurrentHashMap<>();

    /**
     * Incremented together with failureRestartCounter, once per restart caused by an out-of-sync
     * status.
     */
    private Counter syncFailureCounter =
            LogInsightMetrics.getInstance().createCounter(FailureTolerantCassandraServerController.class,
                                                          "sync-failure");

    private Counter failureRestartCounter =
            LogInsightMetrics.getInstance().createCounter(FailureTolerantCassandraServerController.class,
                                                          "sync-failure-restarts");

    /**
     * Synchronized so that concurrent first calls create only one controller.
     */
    public static synchronized EmbeddedService getServiceInstance() {
        if (instance == null) {
            instance = new FailureTolerantCassandraServerController();
        }
        return instance;
    }

    @Override
    protected void start(ServiceRegistryClient registry) throws Exception {
        super.start(registry);
        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);

        // Shuts down any executor left from an earlier start, so two loops never validate at the
        // same time.
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdown();
        }

        this.scheduledExecutor = new ScheduledThreadPoolExecutor(1);
        // The first run happens one interval after start and then every interval, in milliseconds.
        // validateClusterStatus catches every Exception, which keeps a failing run from cancelling
        // later runs.
        scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                validateClusterStatus();
            }
        }, cassandraConfig.getStatusValidationInterval(), cassandraConfig.getStatusValidationInterval(),
                                              TimeUnit.MILLISECONDS);
    }

    @Override
    protected void stop(ServiceRegistryClient registry) throws Exception {
        super.stop(registry);
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdown();
            scheduledExecutor = null;
        }
    }

    /**
     * Returns at the first down node that reaches the threshold, so later down nodes are not
     * pinged in that run. For example, a node reported down in three runs that answers every ping
     * counts 1, 2, 3, and the third run returns true.
     */
    private boolean isStatusOutOfSync() throws Exception {
        final ClusterStatus status = CassandraUtil.instance().getClusterStatus();
        // Only nodes in the Normal state are checked, so leaving, joining or moving nodes never
        // count.
        List<NodeStatus> downNodes = status.getNodeStatuses(NodeStatus.STATUS.Down, NodeStatus.STATE.Normal);

        if (downNodes.isEmpty()) {
            logger.debug("All nodes available.");
            unreachableNodesCount.clear();
            return false;
        }

        List<NodeStatus> upNodes = status.getNodeStatuses(NodeStatus.STATUS.Up, NodeStatus.STATE.Normal);
        for (NodeStatus node : upNodes) {
            DaemonInfo remoteDaemon = getDaemonInfo(node);
            // Nodes whose address matches no configured daemon are skipped, and their counts stay
            // untouched.
            if (null == remoteDaemon) {
                continue;
            }

            // Reset the count for reachable nodes.
            unreachableNodesCount.put(remoteDaemon,0);
        }

        for (NodeStatus node : downNodes) {
            logger.info(String.format("Node %s is down. Verifying service status.", node.address));

            DaemonInfo remoteDaemon = getDaemonInfo(node);

            if (null == remoteDaemon) {
                continue;
            }

            try {
                DaemonCommands.Iface client = DaemonCommandsClientPools.getInstance()
                                                                       .getClientStub(remoteDaemon.getSocket()
                                                                                                  .getAddress()
                                                                                                  .getHostAddress(),
                                                                                      remoteDaemon.getSocket()
                                                                                                  .getPort(),
                                                                                      DAEMON_RPC_TIMEOUT_MILLIS);

                //Ping daemon to ensure reachability, return type ignored during healthchecks.
                client.getHealthStatus();

                logger.warn(String.format("Cluster status out of sync. Nodetool claims node %s is down, but it is reachable directly.",
                                          node.address));

                // Reached only if the ping succeeded. A TException leaves the count unchanged, so
                // a node that really is down keeps its earlier tally.
                Integer count = unreachableNodesCount.getOrDefault(remoteDaemon, 0) + 1;
                unreachableNodesCount.put(remoteDaemon, count);

                // Fewer than three sightings is treated as a transient disagreement.
                if (count < 3) {
                    continue;
                }

                // Reset before returning, so this daemon needs three new sightings before it can
                // cause another restart.
                unreachableNodesCount.put(remoteDaemon, 0);

                return true;
            } catch (TException e) {
                logger.info(String.format("Confirmed node %s is down.", node.address));
            }
        }
        return false;
    }

    /**
     * Resolves node.address with InetAddress.getByName, which can throw for an unresolvable name
     * and abort the whole validation run. The first configured daemon whose socket address is
     * equal wins. Returns null if none matches.
     */
    private DaemonInfo getDaemonInfo(NodeStatus node) throws Exception {
        DistributedConfig distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
        DaemonInfo remoteDaemon = null;

        for (DaemonInfo daemonInfo : distributedConfig.getDaemons()) {
            if (daemonInfo.getSocket().getAddress().equals(InetAddress.getByName(node.address))) {
                remoteDaemon = daemonInfo;
                break;
            }
        }

        if (remoteDaemon == null) {
            logger.warn(String.format("Error finding remote daemon for node %s.", node.address));
            return null;
        }

        return remoteDaemon;
    }

    /**
     * All exceptions are logged here, not propagated, so the scheduled task keeps running.
     */
    protected void validateClusterStatus() {
        logger.debug("Validating cluster status.");
        try {
            if (isStatusOutOfSync()) {
                syncFailureCounter.inc();
                failureRestartCounter.inc();
                // Clears every count, not only the offending node's, so that after the restart
                // each daemon starts again from zero.
                unreachableNodesCount.clear();
                logger.error("Cluster status confirmed out of sync. Restarting Cassandra.");
                restart();
            } else {
                logger.debug("Cluster status in sync.");
            }
        } catch (Exception e) {
            logger.error("Error validating cluster status.", e);
        }
    }
}
