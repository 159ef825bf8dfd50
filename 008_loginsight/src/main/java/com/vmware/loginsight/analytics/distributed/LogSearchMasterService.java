/*
 * Brings up the distributed search master inside the process. It builds cluster-state readers fed
 * by the master daemon, an unbounded thread pool and a DistributedLogSearcher, and exposes them
 * through a Thrift handler and server. start wires these in dependency order, schedules a
 * one-second refresh of cluster and maintenance state, and registers the RPC endpoint last. stop
 * undoes these steps and skips any part that start never created.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.cluster.ClusterMembershipAndMaintenanceReader;
import com.vmware.loginsight.cluster.ConfigClusterMembershipReader;
import com.vmware.loginsight.cluster.DaemonClusterNodesMaintenanceStatusReader;
import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.commons.enums.ILicenseCapabilities;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.commons.logging.Log4JUsageLogger;
import com.vmware.loginsight.commons.rpc.cancellation.CancellableMethodName;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterCancellationManager;
import com.vmware.loginsight.commons.rpc.cancellation.StreamingRPCCancellationPolicy;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.Log4JConfig;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.ingestion.misc.HostCassandraDatabase;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventoryResultsMutator;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.StrataServices;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class LogSearchMasterService extends EmbeddedService {
    private static final Logger logger = CustomLogger.getLogger(LogSearchMasterService.class);

    /**
     * Two seconds as milliseconds (2000), cast to int for the daemon client pool call.
     */
    private static final int DAEMON_RPC_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(2L);

    /**
     * Assigned only by the synchronized getServiceInstance, so concurrent callers share one
     * object.
     */
    private static LogSearchMasterService instance;
    /**
     * Registered with the configuration holder in the constructor, then combined with the
     * maintenance reader in start.
     */
    private final ConfigClusterMembershipReader distConfigMembershipReader;

    /**
     * This field and the ones below stay null until start assigns them; stop null-checks the ones
     * it shuts down.
     */
    private DaemonClusterNodesMaintenanceStatusReader masterClusterMaintenanceStatusReader;
    private ClusterMembershipAndMaintenanceReader clusterStatusReader;

    private SearchWorkerClientFactory workerFactory;
    private SearchMasterClientFactory masterFactory;
    private ThreadPoolExecutor executor;

    private DistributedLogSearcher logSearcher;

    /**
     * Current handler for search requests
     */
    private LogSearchMasterThriftHandler searchServer;

    /**
     * Thrift Server running local node
     */
    private ThriftServer thriftServer;

    /**
     * Replaced by each configureItself call; start reads the master daemon from it only once.
     */
    private DistributedConfig currentDistributedConfig;

    private Timer stateUpdaterTimer;

    private HostCassandraDatabase hostDatabase;

    /**
     * Declares the three config sections the service reads and registers the membership reader and
     * host database with the configuration holder; the remaining parts are built in start.
     */
    protected LogSearchMasterService() {
        super(LogSearchMasterService.class.getName());
        this.configurationHolder.addSectionInterestedByItself(Log4JConfig.class);
        this.configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
        this.configurationHolder.addSectionInterestedByItself(SearcherConfig.class);

        this.distConfigMembershipReader = new ConfigClusterMembershipReader();
        this.configurationHolder.register(distConfigMembershipReader);

        this.hostDatabase = HostCassandraDatabase.getInstance();
        this.configurationHolder.register(hostDatabase);
    }

    @SuppressWarnings("resource")
    protected void start(final ServiceRegistryClient registry) throws Exception {
        // Must run first because it fills currentDistributedConfig, which the master daemon lookup
        // below needs.
        configureItself();

        InventoryResultsMutator invResultsMutator;

        // The inventory comes from the worker service; if that lookup fails for any reason, the
        // error is logged and an empty Inventory is used instead.
        try {
            LogSearchWorkerService workerService = (LogSearchWorkerService) StrataServices
                    .getServiceFromName(ServiceName.LOGSEARCH_WORKER_SERVICE.getInternalName()).getEmbeddedService();
            invResultsMutator = new InventoryResultsMutator(workerService.getInventory());
        } catch (Exception ex) {
            logger.error("", ex);
            invResultsMutator = new InventoryResultsMutator(new Inventory());
        }

        SearcherConfig config = configurationHolder.getConfiguration(SearcherConfig.class);
        logger.info("Started with masterless search " + (config.getMasterlessSearchEnabled() ? "enabled" : "disabled"));

        DaemonInfo masterDaemon = currentDistributedConfig.getMasterDaemon();
        // Stub to the master daemon with the two-second RPC timeout; the maintenance reader
        // queries cluster maintenance through it.
        DaemonCommands.Iface masterStub = DaemonCommandsClientPools.getInstance().getClientStub(masterDaemon.getSocket().getAddress().getHostAddress(), masterDaemon.getPort(), DAEMON_RPC_TIMEOUT_MILLIS);
        this.masterClusterMaintenanceStatusReader = new DaemonClusterNodesMaintenanceStatusReader(masterStub);
        this.clusterStatusReader = new ClusterMembershipAndMaintenanceReader(this.distConfigMembershipReader, this.masterClusterMaintenanceStatusReader);
        // One update now, before getSelfNode below and the searcher read it; the timer repeats it
        // afterwards.
        clusterStatusReader.update();

        this.workerFactory = new SearchWorkerClientFactory();
        this.masterFactory = new SearchMasterClientFactory();

        // No core threads, no upper bound and a SynchronousQueue: each task is handed directly to
        // an idle thread or a new one, so queries never wait in a queue. Idle threads end after 60
        // seconds.
        executor = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new NamedThreadFactory("DistributedQueryThreads")) {

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);

                // Any exception a task ended with is passed to the handler below and logged.
                ExecutorUtils.afterExecute(r, t, new ExecutorUtils.ExecutionExceptionHandler() {
                    protected void handleTaskException(Runnable task, Exception e) {

                        logger.error("Failed to complete a distributed query", e);
                    }
                });
            }
        };

        logSearcher = new DistributedLogSearcher(config, clusterStatusReader, workerFactory, masterFactory, executor);

        // The handler gets this node's token from the cluster reader updated above.
        searchServer = new LogSearchMasterThriftHandler(clusterStatusReader.getSelfNode().getToken(), logSearcher, invResultsMutator, new LicenseCheckSingletonReader());

        // Config gives minutes and the policy takes milliseconds, so 5 minutes become 300000.
        long expirationMillis = TimeUnit.MINUTES.toMillis(config.getCancellationExpirationMins());

        LogSearchMasterCancellationManager.getInstance().registerPolicy(new CancellableMethodName(searchServer, "search"),
                new StreamingRPCCancellationPolicy(expirationMillis));

        thriftServer = new ThriftServer(ServiceName.LOGSEARCH_MASTER_SERVICE.getInternalName(), new LogSearchMaster.Processor(searchServer));
        thriftServer.start();

        // First run after one second, then every second: the maintenance check runs before the
        // cluster update, so the update sees the fresh check.
        stateUpdaterTimer = new Timer();
        class StateUpdater extends TimerTask {
            @Override
            public void run() {
                masterClusterMaintenanceStatusReader.runCheck();
                clusterStatusReader.update();
            }
        }
        stateUpdaterTimer.schedule(new StateUpdater(), TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(1));

        // Registration comes after the Thrift server has started and uses the address it is bound
        // to.
        registry.registerInstance(RegistryUtils.rpcServiceRegisterRequest(registry, thriftServer.getInetSocketAddress(), ServiceName.LOGSEARCH_MASTER_SERVICE.getInternalName()));
    }

    /**
     * Stops the refresh timer, deregisters and shuts down the Thrift server, stops the searcher,
     * then interrupts pool threads with shutdownNow. Each step is skipped if start did not create
     * that part.
     */
    public void stop(ServiceRegistryClient registry) {
        if (stateUpdaterTimer != null) {
            stateUpdaterTimer.cancel();
        }

        if (thriftServer != null) {
            registry.deregisterInstance(RegistryUtils.rpcServiceRegisterRequest(registry, thriftServer.getInetSocketAddress(), ServiceName.LOGSEARCH_MASTER_SERVICE.getInternalName()));
            thriftServer.shutdown();
        }

        if (logSearcher != null) {
            logSearcher.stop();
        }

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Applies the Log4J settings and keeps the current DistributedConfig; called by start and on
     * each real reconfiguration.
     */
    protected void configureItself() throws ConfigurationException {
        Log4JConfig log4jConfig = this.configurationHolder.getConfiguration(Log4JConfig.class);
        Log4JUsageLogger.configure(log4jConfig);

        this.currentDistributedConfig = this.configurationHolder.getConfiguration(DistributedConfig.class);
    }

    /**
     * A dry run returns at once without reading config, and a real run reloads through
     * configureItself; both return false. Objects built in start, such as the master stub, keep
     * the values read then.
     */
    @Override
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {
        if (dryRun) {
            return false;
        }

        configureItself();

        return false;
    }

    /**
     * Creates the single instance on the first call; synchronization stops two first callers from
     * each creating one.
     */
    public static synchronized EmbeddedService getServiceInstance() {
        if (instance == null) {
            instance = new LogSearchMasterService();
        }
        return instance;
    }

    /**
     * Null until start has built the handler.
     */
    public LogSearchMasterThriftHandler getSearchServer() {
        return searchServer;
    }


    /**
     * LicenseCheck Reader implentation which uses the singleton class.
     *
     */
    private class LicenseCheckSingletonReader implements ILicenseCapabilities {

        @Override
        public boolean isLicensedFor(SystemLicenseState.LicenseCapability capability) {
            return LicenseCheck.getInstance().isLicensedFor(capability);
        }

    }
}
