/*
 * Runs, on the cluster leader only, a loop that replays queries seen on a remote cluster against
 * the local one and compares how fast each side finished them. Startup builds a local query runner
 * and three log pullers, then schedules three tasks on one single-thread executor. The forward
 * task pulls incoming remote queries and submits them locally, and two more tasks pull remote and
 * local completion records into an inner join. Each forwarded query registers its remote-to-local
 * token translation in the join, so a remote and a local completion can meet and update the speed
 * statistics. Leadership changes and query-forwarder config changes tear all this down and rebuild
 * it.
 */
package com.vmware.loginsight.query.forwarding;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.QueryForwarderConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class QueryForwardingService extends LeaderBasedEmbeddedService {

    public static final Logger logger = CustomLogger.getLogger(QueryForwardingService.class);

    /**
     * Lazily created singleton, guarded by the synchronized accessor below.
     */
    private static QueryForwardingService instance;

    private QueryForwarderConfig queryForwarderConfig;
    private DistributedConfig distributedConfig;
    /**
     * These fields are rebuilt by startup and read by the scheduled tasks. Shutdown nulls the
     * pullers and the joiner but keeps the runner and executor references.
     */
    private QueryRunner forwardedQueryRunner;
    private IncomingQueryLogPuller remoteIncomingQueryPuller;
    private QueryCompletionLogPuller remoteQueryCompletionPuller;
    private QueryCompletionLogPuller localQueryCompletionPuller;
    private ConstrainedInnerJoin<QueryCompletionDetails, QueryCompletionDetails> remoteVsLocalQueryCompletionJoiner;
    private ScheduledExecutorService queryAnalyticsExecutor;

    public static synchronized EmbeddedService getServiceInstance() {
        if (instance == null) {
            logger.info("Initializing QueryForwardingService ...");
            instance = new QueryForwardingService();
        }
        return instance;
    }

    public QueryForwardingService() {
        super(QueryForwardingService.class.getName());

        configurationHolder.addSectionInterestedByItself(QueryForwarderConfig.class);
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
    }
    
    @Override
    protected void start(ServiceRegistryClient serviceRegistryClient) throws Exception {
        startup();
    }
    
    @Override
    protected void stop(ServiceRegistryClient serviceRegistryClient) throws Exception {
        shutdown();
    }
    
    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        logger.info("Leadership status changed to '" + isLeader + "'");

        // Before start has run there is nothing to stop or start, so the change is only logged.
        if (!isStarted()) {
            return;
        }

        // Failures in either direction are logged and not rethrown out of the leadership callback.
        try {
            if (!isLeader) {
                logger.info("Not leader, shutting down the service");
                shutdown();
            }
            else {
                logger.info("Became the leader, starting the service");
                startup();
            }
        } catch (Exception e)  {
            logger.error("Error shutting down / starting QueryForwardingService", e);
        }
    }

    @Override
    protected synchronized void configureItself() throws ConfigurationException {
        distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
        queryForwarderConfig = configurationHolder.getConfiguration(QueryForwarderConfig.class);
    }

    @Override
    protected synchronized boolean reconfigureItself(
            Collection<IConfigSectionHandler> changes, boolean testOnly)
            throws ConfigurationException {

        // A test-only pass applies nothing and reports false.
        if (testOnly) {
            return false;
        }

        // A new DistributedConfig is only stored. The running pullers keep the host and port they
        // were built with until the next restart.
        if (ConfigurationHolder.getConfiguration(changes, DistributedConfig.class) != null) {
            distributedConfig = ConfigurationHolder.getConfiguration(changes, DistributedConfig.class);
        }

        if (ConfigurationHolder.getConfiguration(changes, QueryForwarderConfig.class) != null) {
            // Shutdown runs while the old config is still set, so it dismisses the client pool for
            // the old host. Only then is the new config stored, and startup builds everything from
            // it. Any failure along the way is rethrown as ConfigurationException.
            try {
                shutdown();
                queryForwarderConfig = ConfigurationHolder.getConfiguration(changes, QueryForwarderConfig.class);
                startup();
            } catch (Exception e) {
                throw new ConfigurationException(e);
            }
        }

        return false;
    }

    private void startup() throws Exception {
        // Both the leader check and the enable flag must pass. Otherwise nothing is created and
        // none of the scheduled tasks run.
        if (!isLeader() || !queryForwarderConfig.getQueryForwardingEnabled()) {
            logger.info("Not enabling query forwarding, config = " + queryForwarderConfig.toXmlString(true)
                    + ", leadership status is '" + isLeader());
            return;
        }

        logger.info("Starting up query forwarder, config = " + queryForwarderConfig.toXmlString(true));
        String host = queryForwarderConfig.getQueryPullFromCluster();
        // The log search master port is this host's daemon port plus the service offset, so a
        // daemon port of 9000 with an offset of 3 gives 9003. Shutdown repeats the same sum to
        // dismiss the pool.
        int port = distributedConfig.getDaemonForCurrentHost().getPort() + ServiceName.LOGSEARCH_MASTER_SERVICE.getPortOffset();
        String guid = queryForwarderConfig.getQueryPullForClusterGuid();

        logger.info("Create log search client pool for host " + host + " on port " + port);
        // The pool for this host and port is created before any stub for that pair is requested
        // below.
        LogSearchMasterClientPools.getInstance().create(host, port);

        logger.info("Enabling query forwarding, config = " + queryForwarderConfig.toXmlString(true));
        forwardedQueryRunner = new QueryRunner(
                getLogSearchMasterLocalClientStub(QueryRunner.RPC_TIMEOUT),
                queryForwarderConfig.getMaxRunningForwardedQueris(),
                queryForwarderConfig.getMaxPendingForwardedQueris());

        // One stub serves all three pullers. The local completion puller differs only in pulling
        // for the master daemon's token instead of the configured cluster guid.
        LogSearchMaster.Iface stubForPullers = getLogSearchMasterClientStub(host, port, LogPuller.RPC_TIMEOUT);

        remoteIncomingQueryPuller = new IncomingQueryLogPuller(stubForPullers, guid, queryForwarderConfig.getIncomingQueryLogPullerLagMilllis());
        remoteQueryCompletionPuller = new QueryCompletionLogPuller(stubForPullers, guid, queryForwarderConfig.getQueryCompletionLogPullerLagMilllis());
        localQueryCompletionPuller = new QueryCompletionLogPuller(stubForPullers, distributedConfig.getMasterDaemon().getToken(), queryForwarderConfig.getQueryCompletionLogPullerLagMilllis());
        remoteVsLocalQueryCompletionJoiner = new ConstrainedInnerJoin<>();

        // A single thread runs all three tasks, so forward, the two completion pulls and every
        // join update never overlap, and the joiner is only touched from that thread.
        queryAnalyticsExecutor = Executors
                .newSingleThreadScheduledExecutor(new NamedThreadFactory("Forward-Query-Puller"));

        // With a fixed delay, each run starts one interval after the previous run ends. With a
        // 5000 ms interval and a 2000 ms run, runs start 7000 ms apart, and the first run waits
        // one full interval.
        queryAnalyticsExecutor.scheduleWithFixedDelay(() -> forward(),
                queryForwarderConfig.getExecutionIntervalMillis(),
                queryForwarderConfig.getExecutionIntervalMillis(),

                TimeUnit.MILLISECONDS);

        queryAnalyticsExecutor.scheduleWithFixedDelay(
                () -> getLocalCompletionLog(),
                queryForwarderConfig.getExecutionIntervalMillis(),
                queryForwarderConfig.getExecutionIntervalMillis(),

                TimeUnit.MILLISECONDS);

        queryAnalyticsExecutor.scheduleWithFixedDelay(
                () -> getRemoteCompletionLog(),
                queryForwarderConfig.getExecutionIntervalMillis(),
                queryForwarderConfig.getExecutionIntervalMillis(),
                TimeUnit.MILLISECONDS);
    }

    protected LogSearchMaster.Iface getLogSearchMasterClientStub(String host, int port, int timeout) throws TException {
        return LogSearchMasterClientPools.getInstance().getClientStub(host, port, timeout);
    }

    protected LogSearchMaster.Iface getLogSearchMasterLocalClientStub(int timeout) throws TException {
        return LogSearchMasterClientPools.getInstance().getLocalClientStub(timeout);
    }

    private void shutdown() throws Exception {
        logger.info("Shutting down query forwarder");
        if (forwardedQueryRunner != null) {
            forwardedQueryRunner.shutdown();
        }

        if (queryAnalyticsExecutor != null) {
            // shutdownNow interrupts running tasks and drops queued ones, so no scheduled task
            // starts after this point.
            queryAnalyticsExecutor.shutdownNow();
        }

        remoteIncomingQueryPuller = null;
        remoteQueryCompletionPuller = null;
        localQueryCompletionPuller = null;
        remoteVsLocalQueryCompletionJoiner = null;

        // Dismissal mirrors the pool creation in startup and uses the config still in force.
        if (queryForwarderConfig.getQueryForwardingEnabled()) {
            String host = queryForwarderConfig.getQueryPullFromCluster();
            int port = distributedConfig.getDaemonForCurrentHost().getPort() + ServiceName.LOGSEARCH_MASTER_SERVICE.getPortOffset();

            logger.info("Dismiss log search client pool for host " + host + " on port " + port);
            LogSearchMasterClientPools.getInstance().dismiss(host, port);
        }
    }

    private void getRemoteCompletionLog() {
        try {
            // Remote completions enter as the left side of the join, keyed by their query token.
            // Any joined entry that comes back is counted and logged.
            for (QueryCompletionDetails details : remoteQueryCompletionPuller.getNextBatch()) {
                Optional<ConstrainedInnerJoin<QueryCompletionDetails, QueryCompletionDetails>.JoinedEntry> qced =
                        remoteVsLocalQueryCompletionJoiner.addLeft(details.getQueryToken(), details);
                logCompletionJoin(qced);
            }
        } catch (Exception e) {
            // Catching everything keeps the periodic task alive, because a task that throws out of
            // scheduleWithFixedDelay is not run again.
            logger.error("Error forwarding, error: " + e);
        }
    }

    private void getLocalCompletionLog() {
        try {
            for (QueryCompletionDetails details : localQueryCompletionPuller.getNextBatch()) {
                // Local completions enter as the right side of the join, keyed by their own query
                // token.
                Optional<ConstrainedInnerJoin<QueryCompletionDetails, QueryCompletionDetails>.JoinedEntry> qced =
                        remoteVsLocalQueryCompletionJoiner.addRight(details.getQueryToken(), details);
                logCompletionJoin(qced);
            }
        } catch (Exception e) {
            logger.error("Error forwarding, error: " + e);
        }
    }

    private void forward() {
        try {
            Collection<QueryDetails> results = remoteIncomingQueryPuller.getNextBatch();
            // Queries from internal clients are not forwarded
            results.stream().filter(q -> {
                ClientOrigin origin = q.getClientInfo().origin;
                return origin != ClientOrigin.CACHE_PRIMER
                        && origin != ClientOrigin.MACHINE_LEARNING_SCHEMA_DISCOVERY
                        && origin != ClientOrigin.OSI_CHECK;}).forEach(q -> {
                            logger.info(String.format("Forwarding query [%s]", q));
                            runQuery(q);
                        });
        } catch (Exception e) {
            logger.error("Error forwarding, error: " + e);
        }
    }

    private void runQuery(QueryDetails query) {
        // The counter goes up before the offer, so refused queries are counted as forwarded too.
        QueryForwarderStats.numberOfForwardedQueriesCount.inc();

        String token = generateLogSearchMasterTokenForLocalQuery();

        // The translation links the remote token to the fresh local token before the query is
        // offered. Because everything runs on one thread, the translation is in place before any
        // later local completion pull.
        Optional<ConstrainedInnerJoin<QueryCompletionDetails, QueryCompletionDetails>.JoinedEntry> qced =
                remoteVsLocalQueryCompletionJoiner.addTranslation(query.getToken(), token);
        logCompletionJoin(qced);

        // A refused offer is only logged, and the translation stays registered in the join.
        if (!forwardedQueryRunner.offer(query, token)) {
            logger.error("Forwarded query refused, query: " + query
                    + ", remoteToken: " + query.getToken()
                    + ", localToken: " + token);
        }
    }

    protected String generateLogSearchMasterTokenForLocalQuery() {
        return LogSearchMasterTokenGenerator.next();
    }

    protected void logCompletionJoin(
            Optional<ConstrainedInnerJoin<QueryCompletionDetails, QueryCompletionDetails>.JoinedEntry> qced) {
        if (!qced.isPresent()) {
            return;
        }

        QueryForwarderStats.matchedQueryCompletionCount.inc();
        ConstrainedInnerJoin<QueryCompletionDetails, QueryCompletionDetails>.JoinedEntry je = qced.get();
        // The ratio is local over remote last response time. Local 200 and remote 400 give 0.5 and
        // a 50% speedup, while local 600 and remote 400 give 1.5 and -50%. A remote time of 0
        // makes the ratio Infinity, or NaN when both are 0, and that value is added to the totals.
        double localRemoteRatio = (double)je.getRightEntry().getLastResponseTime()
                / (double)je.getLeftEntry().getLastResponseTime();
        QueryForwarderStats.totalLocalRemoteRatio.addAndGet(localRemoteRatio);

        double percentSpeedup = (1.0 - localRemoteRatio) * 100;
        QueryForwarderStats.totalPercentSpeedup.addAndGet(percentSpeedup);

        // Execution details are looked up by the local token, and when the runner has none the log
        // shows UNKNOWN.
        QueryExecutionDetails execDetail = forwardedQueryRunner.tryGetQueryCompletionDetails(qced.get().getRightKey());

        logger.info(String.format(
                        "Joined Query Completion Entry, LeftToken: %s, RightToken: %s, "
                                + "LeftEntry: [%s], "
                                + "RightEntry: [%s], Local-Remote-Ratio: %.2f, Percent-Speedup %.2f, [%s]",
                        je.getLeftKey(), je.getRightKey(),
                        je.getLeftEntry(),
                        je.getRightEntry(),
                        localRemoteRatio, percentSpeedup,

                        execDetail == null ? "UNKNOWN" : execDetail.getOriginalQuery()));
    }

}
