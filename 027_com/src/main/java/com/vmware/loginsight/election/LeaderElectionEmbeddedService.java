/*
 * Runs this node's part of cluster-wide leader elections, one per named group, and answers
 * leadership queries and group registrations over a Thrift RPC server. On start it reads this
 * node's token and address from the distributed config. It then builds the timer, scheduler and
 * cluster-status readers, rebuilds an election for every group name remembered so far, opens the
 * RPC server and registers it with the service registry. While leader election is enabled, a
 * scheduled task checks this node's maintenance status every second and either relinquishes every
 * leadership or runs every election again. Group names survive a stop, so a restart after a leader
 * election config change recreates the same elections with the new settings.
 */
package com.vmware.loginsight.election;

import com.datastax.driver.core.ConsistencyLevel;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.cluster.ClusterMembershipAndMaintenanceReader;
import com.vmware.loginsight.cluster.ConfigClusterMembershipReader;
import com.vmware.loginsight.cluster.DaemonClusterNodesMaintenanceStatusReader;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LeaderElectionConfig;
import com.vmware.loginsight.config.MasterFQDNUnresolvableException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.election.cassandra.CassandraCqLeaderElectionActionsExecutor;
import com.vmware.loginsight.election.cassandra.PullBasedLeaderElection;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.time.IVirtualTimer;
import com.vmware.loginsight.time.SystemTimer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * A Leader Election Service implementation.<br/>
 *
 */
public class LeaderElectionEmbeddedService extends LeaderBasedEmbeddedService implements LeaderElectionService.Iface {
    /**
     * Two seconds, converted to an int of 2000 milliseconds, used as the RPC timeout of the master
     * daemon client stub.
     */
    private static final int DAEMON_RPC_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(2);

    private static final Logger logger = CustomLogger.getLogger(LeaderElectionEmbeddedService.class);

    // The timer used by the elections.
    private IVirtualTimer timer;
    /**
     * Two-thread pool for the periodic tasks and the submitted election runs; it is null when
     * leader election is disabled, and each method that uses it checks for that.
     */
    private ScheduledExecutorService scheduler;
    // Reads the master nodes and gives a view to the cluster state
    private ClusterMembershipAndMaintenanceReader clusterStatusReader;
    // Read the distributed config cluster status
    private ConfigClusterMembershipReader distConfigMembershipReader;
    // Read master node maintenance status
    private DaemonClusterNodesMaintenanceStatusReader masterClusterMaintenanceReader;

    // Token of the node we are running on
    private UUID currNodeId;
    /**
     * Host address of this node's daemon socket, returned as the host name in node status
     * responses.
     */
    private String currNodeName;
    private DistributedConfig distribConfig;
    private LeaderElectionConfig leaderElectionConfig;
    // the thrift server that will implement this leader election service
    private ThriftServer leaderElectionThriftServer;
    // The list of elections to consider
    private Map<String, ILeaderElectionExecutor> elections = new ConcurrentHashMap<>();
    /**
     * Set on each periodic update from the master's view of this node; when true, that update
     * relinquishes leaderships instead of running the elections.
     */
    private boolean thisNodeInMaintenance = false;
    /**
     * Kept from start so that reconfigureItself can stop and restart the service against the same
     * registry.
     */
    private ServiceRegistryClient registry;

    // The names of the groups managed by this node, used to recreate the elections names on the fly because the set of
    // elections may change between runs.
    private Set<String> electionGroupNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Every election is given this one shared handler, so acquiring or losing a leadership calls
     * nothing beyond the election itself.
     */
    private final NopLeaderElectionEventHandler nopElectionEventHandler = new NopLeaderElectionEventHandler();

    //measure a 5 minute suppressor to avoid log overflows
    private LogWarningSuppressor leaderElectionWarningLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));
    /**
     * Has its own five-minute suppressor, so relinquish warnings are throttled apart from
     * election-run warnings.
     */
    private LogWarningSuppressor leadershipRelinquishWarningLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));

    /**
     * Registers interest in the two config sections that configureItself and reconfigureItself
     * read.
     */
    protected LeaderElectionEmbeddedService() {
        super(LeaderElectionEmbeddedService.class.getName());

        // Watch for config changes
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class)
                .addSectionInterestedByItself(LeaderElectionConfig.class);
    }

    @Override
    public void unbootstrap() {
        super.unbootstrap();
        // no scheduler exists when leader election is disabled
        if (scheduler != null) {
            // Unlike the shutdown in stop, shutdownNow also tries to interrupt running tasks, and
            // no leadership is relinquished here.
            scheduler.shutdownNow();
        }
    }

    public static synchronized EmbeddedService getServiceInstance() {
        // Each call builds a new instance rather than returning a shared one.
        return new LeaderElectionEmbeddedService();
    }

    @Override
    protected void configureItself() throws ConfigurationException {
        // Only the two config sections are cached here; readers, scheduler and elections are built
        // in start, because they need the current host's daemon entry.
        this.distribConfig = configurationHolder.getConfiguration(DistributedConfig.class);
        this.leaderElectionConfig = configurationHolder.getConfiguration(LeaderElectionConfig.class);

        // -- nothing else to do --
    }

    @Override
    protected void start(ServiceRegistryClient registry) throws Exception {
        logger.info("Starting leader election service");

        this.registry = registry;

        DaemonInfo currNodeDaemon = distribConfig.getDaemonForCurrentHost();
        String currNodeToken = currNodeDaemon.getToken();
        // The daemon token must parse as a UUID; a malformed token makes UUID.fromString throw, so
        // start fails before any server is opened.
        currNodeId = UUID.fromString(currNodeToken);
        currNodeName = currNodeDaemon.getSocket().getAddress().getHostAddress();

        // Components must exist before the elections are rebuilt, since each election is given the
        // timer created here.
        createComponents();

        // re-create the leader election instances
        elections.clear();
        // Elections are rebuilt from the remembered names, so groups added over RPC before a stop
        // come back with the current lease lengths and keyspace.
        for (String groupName : electionGroupNames) {
            addLeadershipGroup(groupName);
        }

        // the port is the daemon port plus the service offset.
        int port = currNodeDaemon.getPort() + ServiceName.LEADER_ELECTION_SERVICE.getPortOffset();


        // Create the leader election thrift server
        leaderElectionThriftServer = new ThriftServer(port, new LeaderElectionService.Processor(this));
        logger.info("Starting Leader Election thrift server");
        leaderElectionThriftServer.start();

        // And schedule a periodic update on the leader election statuses
        schedulePeriodicUpdate();

        // Registration comes last, once the server and periodic task exist; stop removes this
        // entry first, using the same address and service name.
        registry.registerInstance(
                RegistryUtils.rpcServiceRegisterRequest(
                        registry,
                        leaderElectionThriftServer.getInetSocketAddress(),
                        ServiceName.LEADER_ELECTION_SERVICE.getInternalName()));
    }

    @Override
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {
        // A dry run changes nothing; every path of this method returns false.
        if (dryRun) {
            // The implementation does not matter when doing the reconfiguration "dry run"
            return false;
        }

        // Before start the readers and the registry do not exist yet, so nothing is reloaded or
        // restarted.
        if(!this.isStarted()) {
            return false;
        }

        // Replace the configuration with the latest
        this.distribConfig = configurationHolder.getConfiguration(DistributedConfig.class);

        // Reload the distributed config reader
        reloadDistConfigMembershipReader();

        // See if the leader election config changed
        LeaderElectionConfig newLeConfig = ConfigurationHolder.getConfiguration(current, LeaderElectionConfig.class);
        // Only a changed LeaderElectionConfig section among the current ones triggers a restart; a
        // DistributedConfig change alone just reloads the membership reader above.
        if (newLeConfig != null && !newLeConfig.equals(leaderElectionConfig)) {
            logger.info("Leader Election configuration changed. Restarting LeaderElection service.");
            // The service stops under the old config, and the new config is set before
            // startService, so the rebuilt scheduler, elections and server use it. For example, a
            // lease raised from 10 to 20 seconds gives each new election 20000 ms.
            stopService(registry);
            this.leaderElectionConfig = newLeConfig;
            startService(this.registry);
        }

        return false;
    }

    @Override
    protected void stop(ServiceRegistryClient registry) throws Exception {
        logger.info("Stopping leader election service");

        registry.deregisterInstance(
                RegistryUtils.rpcServiceRegisterRequest(
                        registry,
                        leaderElectionThriftServer.getInetSocketAddress(),
                        ServiceName.LEADER_ELECTION_SERVICE.getInternalName()));

        // The RPC server is shut down only after its registry entry is removed.
        leaderElectionThriftServer.shutdown();

        if (scheduler != null) {
            // shutdown lets an already submitted election run finish but accepts no new tasks,
            // including those the periodic task would submit.
            scheduler.shutdown();
            // we only attempt to relinquish the leaderships after we can guarantee nothing else is going to be done.
            if (scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                // Try to relinquish all the leaderships we may have before shutting down.
                relinquishAllLeaderships();
            } else {
                // If tasks still run after five seconds, this node gives up no leadership here.
                logger.error("Could not relinquish leadership within timeout");
            }
        } else {
            // With leader election disabled there is no scheduler to drain, so leaderships are
            // relinquished at once.
            relinquishAllLeaderships();
        }
    }

    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        // Only logs the base class's leadership change; the elections managed here are not
        // touched.
        logger.info("onLeadershipUpdate() is leader : " + isLeader);
    }

    private void createComponents() throws Exception {
        // Order matters: the cluster status reader, built last, wraps both the membership reader
        // and the master maintenance reader.
        timer = createTimer();
        scheduler = createScheduler();

        distConfigMembershipReader = createConfigClusterMembershipReader();
        // Loaded once now, so the reader has a view before the first periodic update; it is then
        // also registered with the configuration holder.
        reloadDistConfigMembershipReader();
        configurationHolder.register(distConfigMembershipReader);

        // Needs the master daemon's address; if the master FQDN cannot be resolved, start fails
        // here.
        masterClusterMaintenanceReader = createMasterClusterMaintenanceReader();

        clusterStatusReader = createClusterStatusReader();
    }

    private void reloadDistConfigMembershipReader() {
        // Failures are logged and swallowed, so a bad reload neither aborts a reconfiguration nor
        // throws out of the periodic reload task.
        try {
            this.distConfigMembershipReader.reloadConfig();
        } catch (Exception e) {
            logger.error("Unexpected exception when trying to reload dist config reader", e);
        }
    }

    private void addLeadershipGroup(String groupName) throws Exception {
        // The name is recorded before the election is built, so a group whose creation throws is
        // still tried again on the next start. Adding a group that already exists does nothing
        // more, so repeated RPC calls are harmless.
        electionGroupNames.add(groupName);
        if (!elections.containsKey(groupName)) {
            ILeaderElectionActionsExecutor leaderElectionActionsExecutor = createLeaderElectionActionsExecutor(groupName);
            // Lease and renewal go to the election in milliseconds, while the Cassandra executor
            // gets the lease in seconds; a 30-second lease becomes 30000 here.
            PullBasedLeaderElection election = new PullBasedLeaderElection(
                    leaderElectionActionsExecutor,
                    nopElectionEventHandler,
                    groupName,
                    currNodeId,
                    leaderElectionConfig.getLeadershipLeaseSecs() * 1000,
                    leaderElectionConfig.getLeadershipLeaseRenewalSecs() * 1000,
                    timer);
            elections.put(groupName, election);
        }
    }

    private boolean getIsSuspended() {
        // Suspension is decided by the maintenance flag alone.
        return thisNodeInMaintenance;
    }

    @Override
    public GetNodeLeadershipStatusResponse getNodeLeadershipStatus(GetNodeLeadershipStatusRequest request) throws TException {
        // success is set true at the start; the map gets one LeadershipInfo per known group and
        // stays empty when no group has been added.
        GetNodeLeadershipStatusResponse response = new GetNodeLeadershipStatusResponse();
        response.results = new HashMap<>();
        response.setToken(currNodeId.toString());
        response.setHostName(currNodeName);
        response.setSuccess(true);

        // Reports each election's state as it stands; no election is run for this call.
        for (String groupName : elections.keySet()) {
            LeadershipInfo info = new LeadershipInfo();

            boolean isLeader = elections.get(groupName).getIsLeader();
            info.setIsLeader(isLeader);
            info.setLeadershipAcquiredTime(elections.get(groupName).getLeadershipAcquiredTime());
            response.results.put(groupName, info);
        }

        return response;
    }

    @Override
    public GetClusterLeaderResponse getClusterLeader(GetClusterLeaderRequest request) throws TException {
        GetClusterLeaderResponse response = new GetClusterLeaderResponse();
        // success stays true on every path, including the caught exception; callers must read
        // leadershipStatus and error instead.
        response.success = true;

        try {
            response.leadershipStatus = ClusterLeadershipStatusType.UNKNOWN;

            // Get the current leader
            ILeaderElectionExecutor election = elections.get(request.groupName);
            if (election == null) {
                // An unknown group leaves the status UNKNOWN and sets an error message.
                response.error = "Unknown election group " + request.groupName;
            } else {
                UUID currentLeader = election.getCurrentLeaderUuid();
                if (currentLeader != null) {
                    // Check who is the leader now
                    for (StrataNodeInfo node : clusterStatusReader.getClusterNodes()) {
                        // The leader's UUID is matched case-insensitively against node tokens. If
                        // a node's token equals it, the response gets LEADER_EXISTS with that
                        // node's host and token. If no known node carries it, the status stays
                        // UNKNOWN and no host is filled in.
                        if (node.token.equalsIgnoreCase(currentLeader.toString())) {
                            response.success = true;
                            response.groupName = request.groupName;
                            response.leaderHostName = node.host;
                            response.leaderToken = node.token;
                            response.leadershipStatus = ClusterLeadershipStatusType.LEADER_EXISTS;
                        }
                    }
                } else {
                    // A null leader UUID means no node currently holds the group.
                    response.leadershipStatus = ClusterLeadershipStatusType.NO_LEADER;
                }
            }
        } catch (LeaderElectionException e) {
            // Only LeaderElectionException is caught; the message is returned and the status stays
            // UNKNOWN.
            response.error = e.getMessage();
            logger.error("Error while trying to get the leader of group '" + request.groupName + "'", e);
        }

        return response;
    }

    @Override
    public AddLeadershipGroupResponse addLeadershipGroup(AddLeadershipGroupRequest request) throws TException {
        logger.info("Adding leadership group '" + request.groupName + "'");
        AddLeadershipGroupResponse response = new AddLeadershipGroupResponse();
        try {
            // Failures come back as success false with the exception message, not as a Thrift
            // exception.
            addLeadershipGroup(request.groupName);
            response.success = true;
        } catch (Exception e) {
            logger.error("Error adding leadership group '" + request.groupName + "'", e);
            response.success = false;
            response.error = e.getMessage();
        }
        return response;
    }

    protected void relinquishAllLeaderships() {
        // Each election is tried on its own; a failure for one group is logged and the remaining
        // groups still relinquish.
        for (ILeaderElection election : elections.values()) {
            try {
                election.relinquishLeadership();
            } catch (LeaderElectionException e) {
                leadershipRelinquishWarningLogger.warn("Unable to relinquish leaderships", e);
            }
        }
    }

    protected void updateLeadershipStates() throws DistributedConfigException {
        // With leader election disabled, nothing is checked or run.
        if (!leaderElectionConfig.isLeaderElectionEnabled()) {
            logger.info("Not scheduling pericodic updates since leader election is not enabled");
            return;
        }
        // We use the master node's view of the cluster nodes maintenance status, rather
        // than rely on the local daemon.
        masterClusterMaintenanceReader.runCheck();
        // Read the current view of the cluster state
        clusterStatusReader.update();

        // see if running in maintenance mode
        thisNodeInMaintenance = (clusterStatusReader.getSelfNode().status == StrataNodeStatus.MAINTENANCE);

        // See if we are in suspension based on the maintenance status
        boolean suspended = getIsSuspended();

        // Try to relinquish all leadership candidacies if we are undergoing maintenance
        if (suspended) {
            // While in maintenance, every held leadership is given up on each tick and no election
            // is run, until the master reports this node out of maintenance.
            relinquishAllLeaderships();
        } else {
            if (!suspended) {
                // otherwise, try to renew all possible leaderships
                try {
                    for (final ILeaderElectionExecutor election : elections.values()) {
                        // without a scheduler the election runs inline
                        if (null == scheduler) {
                            // Inline runs go one after another; an exception stops the remaining
                            // elections for this tick and is logged by the catch below.
                            election.execute();
                        } else {
                            // With a scheduler, each election runs as its own task on the pool, so
                            // this tick returns without waiting, and a slow election does not
                            // delay the next maintenance check.
                            scheduler.submit(new Runnable() {
                                @Override
                                public void run() {
                                    election.execute();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Throttled by the five-minute suppressor, since this can repeat every second.
                    leaderElectionWarningLogger.warn("Error running leader election executor", e);
                }
            }
        }
    }

    protected ConfigClusterMembershipReader createConfigClusterMembershipReader() {
        return new ConfigClusterMembershipReader();
    }

    protected DaemonClusterNodesMaintenanceStatusReader createMasterClusterMaintenanceReader()
            throws MasterFQDNUnresolvableException, TException, DistributedConfigException {
        // The master is looked up only when the components are built, so a different master is
        // picked up only on the next start.
        DaemonInfo masterDaemon = distribConfig.getMasterDaemon();
        DaemonCommands.Iface masterStub = DaemonCommandsClientPools.getInstance().getClientStub(
                masterDaemon.getSocket().getAddress().getHostAddress(), masterDaemon.getPort(), DAEMON_RPC_TIMEOUT_MILLIS);
        return new DaemonClusterNodesMaintenanceStatusReader(masterStub);
    }

    protected ClusterMembershipAndMaintenanceReader createClusterStatusReader() throws DistributedConfigException, TException {
        // Must run after both readers that it wraps are built.
        return new ClusterMembershipAndMaintenanceReader(distConfigMembershipReader, masterClusterMaintenanceReader);
    }

    protected ILeaderElectionActionsExecutor createLeaderElectionActionsExecutor(String groupName) throws Exception {
        // Reads the current host's token again, so each executor gets this node's UUID from the
        // current config.
        DaemonInfo currNodeDaemon = distribConfig.getDaemonForCurrentHost();
        String currNodeToken = currNodeDaemon.getToken();
        UUID currNodeId = UUID.fromString(currNodeToken);

        // One client per group, using QUORUM consistency against the configured keyspace.
        CassandraClient client = new CassandraClient(leaderElectionConfig.getKeyspace(), ConsistencyLevel.QUORUM, CassandraUtil.instance());
        return new CassandraCqLeaderElectionActionsExecutor(client, groupName, currNodeId, leaderElectionConfig.getLeadershipLeaseSecs(), timer);
    }

    protected void schedulePeriodicUpdate() {
        // With leader election disabled, no task is scheduled; elections still exist for status
        // queries but are never run.
        if (!leaderElectionConfig.isLeaderElectionEnabled()) {
            logger.info("Not scheduling pericodic updates since leader election is not enabled");
            return;
        }

        logger.info("Starting Leader Election periodic update task");

        Runnable leaderElectionRunner = new Runnable() {
            @Override
            public void run() {
                try {
                    updateLeadershipStates();
                } catch (Exception e) {
                    logger.error("Unexpected exception when trying to update leader election state", e);
                }
            }
        };
        // Fixed delay: the first run comes after one second and each next run one second after the
        // previous one ends, so runs of this task never overlap.
        scheduler.scheduleWithFixedDelay(leaderElectionRunner, 1, 1, TimeUnit.SECONDS);

        Runnable distConfigUpdateRunner =  new Runnable() {
            @Override
            public void run() {
                reloadDistConfigMembershipReader();
            }
        };

        // Membership reloads run first at 5000 ms, then 600000 ms (ten minutes) after each
        // previous reload ends, on the same pool.
        scheduler.scheduleWithFixedDelay(distConfigUpdateRunner, TimeUnit.SECONDS.toMillis(5),
                TimeUnit.MINUTES.toMillis(10), TimeUnit.MILLISECONDS);
    }

    protected IVirtualTimer createTimer() {
        // Overridable factory, like the other create methods, so the timer can be replaced.
        return new SystemTimer();
    }

    protected ScheduledExecutorService createScheduler() {
        if (!leaderElectionConfig.isLeaderElectionEnabled()) {
            logger.info("Not initializing scheduler since leader election is not enabled");
            return null;
        }
        // Two threads let a membership reload run while an update tick or a submitted election is
        // in progress.
        return Executors.newScheduledThreadPool(2, new NamedThreadFactory("LeaderElectionStateUpdaterScheduler"));
    }

    private class NopLeaderElectionEventHandler implements ILeaderElectionEventHandler {
        /**
         * Both callbacks ignore the group name and do nothing.
         */
        @Override
        public void onLeadershipAcquired(String groupName) {
            // NoOp
        }

        @Override
        public void onLeadershipRelinquished(String groupName) {
            // NoOp
        }
    }
}
