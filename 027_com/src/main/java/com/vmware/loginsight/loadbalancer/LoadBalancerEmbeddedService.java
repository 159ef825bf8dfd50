/*
 * Runs the cluster load balancer as an embedded service. Start builds per-VIP state, and when high
 * availability is on it also wires a Cassandra-backed pull leader election, a Thrift server, a
 * peer monitor and, with layer 4 on, one layer-4 controller per VIP. A two-thread scheduler then
 * polls each second: it refreshes maintenance status, runs or gives up the election, and moves
 * each VIP's static IP and layer-4 rules to follow leadership; peer monitoring runs every ten
 * seconds. configureItself must run before start, since start, stop and reconfiguration all read
 * the loaded lbConfig and distribConfig. Membership changes are pushed into the health reader and
 * controllers, and a changed load-balancer config restarts the service.
 */
package com.vmware.loginsight.loadbalancer;

import com.datastax.driver.core.ConsistencyLevel;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.cluster.ClusterStateReaderException;
import com.vmware.loginsight.cluster.DaemonClusterNodesMaintenanceStatusReader;
import com.vmware.loginsight.cluster.IClusterNodesMaintenanceStatusReader;
import com.vmware.loginsight.cluster.IPeerNodeHealthCheckerFactory;
import com.vmware.loginsight.cluster.LoadBalancerPeerNodeCheckerFactory;
import com.vmware.loginsight.cluster.MaintenanceStatusHelper;
import com.vmware.loginsight.cluster.PeerClusterNodesHealthStatusReader;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LoadBalancerServiceClientPools;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.election.ILeaderElectionActionsExecutor;
import com.vmware.loginsight.election.ILeaderElectionEventHandler;
import com.vmware.loginsight.election.LeaderElectionException;
import com.vmware.loginsight.election.cassandra.CassandraCqLeaderElectionActionsExecutor;
import com.vmware.loginsight.election.cassandra.PullBasedLeaderElection;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.net.HighAvailabilityStaticIP;
import com.vmware.loginsight.net.IVirtualNetworkInterface;
import com.vmware.loginsight.net.LoopbackNetworkInterface;
import com.vmware.loginsight.net.LoopbackStaticIP;
import com.vmware.loginsight.net.NetworkInterfaceException;
import com.vmware.loginsight.net.VirtualNetworkInterface;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.processing.ProcessCommandExecutor;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.time.IVirtualTimer;
import com.vmware.loginsight.time.SystemTimer;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public class LoadBalancerEmbeddedService extends EmbeddedService {
	private static final Logger logger = CustomLogger.getLogger(LoadBalancerEmbeddedService.class);
	
	private static final String IFCONFIG = "/sbin/ifconfig";
	private static final String ETHTOOL = "/sbin/ethtool";
	private static final int VIRTUAL_INTERFACE_ID_START = 500;
	/**
	 * Static, so the counter is shared by every instance; start resets it to 500 before handing
	 * out one ID per VIP.
	 */
	private static final AtomicInteger virtualInterfaceIdGenerator = new AtomicInteger(VIRTUAL_INTERFACE_ID_START);
	/**
	 * Two seconds as an int, 2000, used as the RPC timeout for the master daemon client stub.
	 */
	private static final int DAEMON_RPC_TIMEOUT_MILLIS = (int)TimeUnit.SECONDS.toMillis(2); 	
	/**
	 * The same group name goes to both the CQL actions executor and the PullBasedLeaderElection,
	 * so both act on the same election group.
	 */
	private final String leaderElectionGroupName = "LoadBalancer";
	private final NopLeaderElectionEventHandler nopElectionEventHandler = new NopLeaderElectionEventHandler();
	
	public static synchronized EmbeddedService getServiceInstance() {
		return new LoadBalancerEmbeddedService();
	}
	
	private IVirtualTimer timer;
	private ILeaderElectionActionsExecutor leaderElectionActionsExecutor;
	private IClusterNodesMaintenanceStatusReader maintenanceStatusReader;
	private ILoadBalancerClientFactory clientFactory;
	private IPeerNodeHealthCheckerFactory peerNodesCheckerFactory;
	private ILoadBalancerSystemAlertSender alertSender;
	private ILayer4LoadBalancer layer4LoadBalancer;
	private ScheduledExecutorService scheduler;
	private LoadBalancerThriftReceiver loadBalancerThriftReceiver;
	private ThriftServer loadBalancerThriftServer;
	private PullBasedLeaderElection election;
	private LoadBalancerPeerMonitor monitor;
	private PeerClusterNodesHealthStatusReader healthStatusReader;
	/**
	 * Filled in start and read by the periodic tasks on scheduler threads; lookups use the
	 * VipConfig objects from lbConfig.getVips(), so each VIP there must have an entry before
	 * startService runs.
	 */
	private Map<VipConfig, VipState> vipToVipStateMap = new ConcurrentHashMap<>();
	private LoadBalancerConfig lbConfig;
	private DistributedConfig distribConfig;
	private ServiceRegistryClient registry;
	/**
	 * Stays true until configureItself copies the configured value; it decides whether
	 * healthStatusReader and the per-VIP controllers are built at all.
	 */
	private boolean layer4Enabled = true;
	private LogWarningSuppressor nodeStateReadingWarningLogger = new LogWarningSuppressor(logger, 300_000); // 5 mins
	private LogWarningSuppressor leaderElectionWarningLogger = new LogWarningSuppressor(logger, 300_000); // 5 mins
	private LogWarningSuppressor leadershipRelinquishWarningLogger = new LogWarningSuppressor(logger, 300_000); // 5 mins
	/**
	 * Updated only when a maintenance read succeeds, so a failed read keeps the last known value.
	 */
	private boolean thisNodeInMaintenance = false;
	/**
	 * Records that leadership was already given up for the current suspension, so
	 * relinquishLeadership is not called again each tick.
	 */
	private boolean serviceSuspended = false;
	/**
	 * Snapshot of cluster members, compared by token on reconfiguration to detect membership
	 * changes.
	 */
	private List<StrataNodeInfo> nodes;
	
	public LoadBalancerEmbeddedService() {
		super(LoadBalancerEmbeddedService.class.getName());
		configurationHolder
			.addSectionInterestedByItself(LoadBalancerConfig.class)
			.addSectionInterestedByItself(DistributedConfig.class);
	}
	
	@Override
	protected void configureItself() throws ConfigurationException {
		// Both sections were registered in the constructor, so they are expected to be present
		// here.
		lbConfig = ((LoadBalancerConfig) configurationHolder.getConfiguration(LoadBalancerConfig.class));
		distribConfig = ((DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class));
		layer4Enabled = lbConfig.getLayer4Enabled();
		
		nodes =  getNodes(distribConfig);
	}
	
	@Override
	protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {
		// A dry run reports no restart needed and changes nothing.
		if (dryRun) {
			return false;
		}
		
		// Before start there is nothing to update; the new sections are then handled by the normal
		// configure path.
		if (!isStarted()) {
			return false;
		}
		
		DistributedConfig newDistConfig = 
			(DistributedConfig) ConfigurationHolder
				.getConfiguration(current, DistributedConfig.class);

		if (newDistConfig != null) {
			//Check the nodes of cluster
			if(areNodesChanged(nodes, getNodes(newDistConfig))){
				if (lbConfig.getHighAvailabilityEnabled()) {
					logger.info("Cluster nodes changed. Updating LoadBalancer service.");
					handleUpdatedDistributedConfig(newDistConfig);
				}
				
				distribConfig = newDistConfig;
				nodes =  getNodes(newDistConfig);
			}
		}
		
		LoadBalancerConfig newLbConfig = 
				(LoadBalancerConfig) ConfigurationHolder
					.getConfiguration(current, LoadBalancerConfig.class);
		
		if (newLbConfig != null) {
			// Any difference in the load-balancer section leads to a full stop and start, so VIPs,
			// interfaces, election and the Thrift server are all rebuilt from newLbConfig.
			if (!newLbConfig.equals(lbConfig)) {
				logger.info("Load Balancer configuration changed. Restarting LoadBalancer service.");

				stopService(registry);
				lbConfig = newLbConfig;
				layer4Enabled = newLbConfig.getLayer4Enabled();
				startService(registry);
			}
		}
		
		
		// Always false: both kinds of change are applied in place, so the caller never needs to
		// restart the service.
		return false;
	}

	@Override
	protected void start(ServiceRegistryClient registry) throws Exception {
		this.registry = registry;

		//create VipState for all configured vips
		//generate IP alias device ids incrementally
		vipToVipStateMap.clear();
		// Resetting makes IDs repeat across restarts: with three VIPs they get 500, 501 and 502 in
		// getVips order.
		virtualInterfaceIdGenerator.set(VIRTUAL_INTERFACE_ID_START);
		
		for(VipConfig vip: lbConfig.getVips()){
			vipToVipStateMap.put(vip, new VipState(vip, virtualInterfaceIdGenerator.getAndIncrement()));
		}
		
		logger.info("Start LoadBalancerEmbeddedService" + ", HAEnabled = " + lbConfig.getHighAvailabilityEnabled()
						+ ", Layer4Enabled = " + layer4Enabled
						+ ", VIPOffloadEnabled = " + lbConfig.getLayer4VipOffloadEnabled());
		
		// Interface cleanup, LRO disabling and scheduler creation run even when high availability
		// is off.
		onStartup();

		if (lbConfig.getHighAvailabilityEnabled()) {
			startService();
			// Registration happens only after startService has started the Thrift server, whose
			// bound address is published.
			registry.registerInstance(
					RegistryUtils.rpcServiceRegisterRequest(
							registry,
							loadBalancerThriftServer.getInetSocketAddress(),
							ServiceName.LOAD_BALANCER_SERVICE.getInternalName()
							));
		}
	}
	
	@Override
	protected void stop(ServiceRegistryClient registry) throws Exception {
		// Mirrors start: the Thrift server, and hence its address, exists only when high
		// availability is on.
		if (lbConfig.getHighAvailabilityEnabled()) {
			registry.deregisterInstance(
					RegistryUtils.rpcServiceRegisterRequest(
							registry,
							loadBalancerThriftServer.getInetSocketAddress(),
							ServiceName.LOAD_BALANCER_SERVICE.getInternalName()
							));

			stopService();
		}
	}

	//
	//factory methods below, can be overridden by subclasses
	//
	
	protected IVirtualNetworkInterface createVirtualNetworkInterface(VipConfig vip, int virualInterfaceId) {
		// The alias name joins the parent interface and the ID, e.g. "eth0" with ID 500 gives
		// "eth0:500".
		return new VirtualNetworkInterface(
				vip.getNetworkInterface(),
				vip.getNetworkInterface() + ":" + virualInterfaceId);
	}
	
	protected IVirtualNetworkInterface createLoopbackNetworkInterface(VipConfig vip, int virualInterfaceId) {
		return new LoopbackNetworkInterface(
				vip.getNetworkInterface(), 
				virualInterfaceId);
	}
	
	
	protected ILeaderElectionActionsExecutor createLeaderElectionActionsExecutor() throws Exception {
		DaemonInfo currNodeDaemon = distribConfig.getDaemonForCurrentHost();
		String currNodeToken = currNodeDaemon.getToken();
		UUID currNodeId = UUID.fromString(currNodeToken);

		// QUORUM consistency means election reads and writes need a majority of replicas in the
		// configured keyspace.
		CassandraClient client = 
				new CassandraClient(					
					lbConfig.getKeyspace(),
					ConsistencyLevel.QUORUM, CassandraUtil.instance());  
		
		CassandraCqLeaderElectionActionsExecutor cqlExecutor = new CassandraCqLeaderElectionActionsExecutor(
				client, 				
				leaderElectionGroupName, 
				currNodeId,
				lbConfig.getLeadershipLeaseSecs(),
				this.timer);
		
		return cqlExecutor;
	}

	protected IClusterNodesMaintenanceStatusReader createMaintenanceStatusReader() throws Exception 
	{
		DaemonInfo masterDaemon = distribConfig.getMasterDaemon();
		
		// The stub targets the master daemon's host address and port, so maintenance status always
		// comes from the master.
		DaemonCommands.Iface masterStub = 
				DaemonCommandsClientPools.
					getInstance().
						getClientStub(
								masterDaemon.getSocket().getAddress().getHostAddress(),
								masterDaemon.getPort(),
								DAEMON_RPC_TIMEOUT_MILLIS);
		
		return
				new DaemonClusterNodesMaintenanceStatusReader(masterStub);
	}
	
	protected IVirtualTimer createTimer() {
		return new SystemTimer();
	}

	protected ILoadBalancerClientFactory createClientFactory() throws Exception {
		
		DaemonInfo currNodeDaemon = distribConfig.getDaemonForCurrentHost(); 
		
		return new LoadBalancerClientFactory(currNodeDaemon.getPort());
	}
	
	protected IPeerNodeHealthCheckerFactory createPeerNodeCheckerFactory() throws Exception {
		return new LoadBalancerPeerNodeCheckerFactory(clientFactory);
	}
	
	protected ILoadBalancerSystemAlertSender createAlertSender() throws Exception {
		DaemonInfo masterDaemon = distribConfig.getMasterDaemon();
		
		return new LoadBalancerSystemAlertSender(AlertNotifier.getSharedInstance(), masterDaemon.getHost());
	}

	protected ILayer4LoadBalancer createLayer4LoadBalancer() {
		return new LVSLayer4LoadBalancer();
	}
	
	protected void createScheduler() {
		// Two threads serve four fixed-delay tasks, so a slow task can delay others but never
		// overlaps itself.
		scheduler = Executors.newScheduledThreadPool(2, new NamedThreadFactory("LoadBalancerStateUpdaterScheduler"));
	}
	
	protected void schedulePeriodicUpdate() {
		logger.info("Starting Load Balancer periodic update task");
		
		Runnable maintenanceCheckRunner = 
			new Runnable() {
				public void run() {
					try {
						updateMaintenanceStatus();
					}
					catch(Exception e) {
						logger.error("Unexpected exception when trying to check maintenance status", e);
					}					
				}				
			}; 
		
		// With fixed delay each run starts one second after the previous run ends, not on a fixed
		// one-second beat.
		scheduler.scheduleWithFixedDelay( 
				maintenanceCheckRunner, 1, 1, TimeUnit.SECONDS);
		
		Runnable leaderElectionRunner = 
			new Runnable() {
				public void run() {
					try {
						updateLeaderState();
					}
					catch(Exception e) {
						logger.error("Unexpected exception when trying to update leader election state", e);
					}					
				}				
			}; 
		
		scheduler.scheduleWithFixedDelay( 
				leaderElectionRunner, 1, 1, TimeUnit.SECONDS);
		
		Runnable loadBalancerUpdateRunner = 
			new Runnable() {
				public void run() {
					try {
						updateLoadBalancerState();
					}
					catch(Exception e) {
						logger.error("Unexpected exception when trying to update load balancer state", e);
					}					
				}				
			}; 
		
		scheduler.scheduleWithFixedDelay(
				loadBalancerUpdateRunner, 1, 1, TimeUnit.SECONDS);
		
		logger.info("Starting Load Balancer service periodic monitoring task");
		
		Runnable monitoringRunner = 
			new Runnable() {
				public void run() {
					try {
						monitor();
					}
					catch(Exception e) {
						logger.error("Unexpected exception when trying to monitor load balancer service", e);
					}					
				}				
			}; 
		
		// Monitoring runs on a ten-second cycle; monitor() skips the work while the node is
		// suspended.
		scheduler.scheduleWithFixedDelay(
				monitoringRunner, 10, 10, TimeUnit.SECONDS);
	}
	
	protected void cleanAllVirtualNetworkInterfaces() throws NetworkInterfaceException{
		//find any virtual network interfaces which weren't cleaned up properly and take them down
		//load balancer virtual interfaces use ids starting at 500
		for(NetworkInterface networkInterface : NetUtils.getAllVirtualInterfaces()) {
			logger.info("Found virtual network interface: " + networkInterface.getDisplayName() + "");
			
			// Matches display names ending in ":50" plus one digit, so ":500" through ":509", the
			// range given to the first ten VIPs.
			if(networkInterface.getDisplayName().matches(".*:50\\d")) {
				//try to clean up this interface
				//even if we fail to clean up, still continue, nothing much else we can do
				try {
					//execute /sbin/ifconfig <interface-name> down
					ProcessCommandExecutor.execute(CollectionUtils.list(IFCONFIG, networkInterface.getDisplayName(), "down"));
				} catch (IOException e) {
					logger.error("Error clearing virtual network interface: " + networkInterface.getDisplayName() + "", e);
				}
			}
		}
	}
	
	//disables Large Receive Offloading on all ethX physical interfaces
	protected void disableLroOnPhysicalNetworkInterfaces() throws NetworkInterfaceException{
		for(NetworkInterface networkInterface : NetUtils.getAllPhysicalInterfaces()) {
			// Matches names ending in "eth" plus a single digit, e.g. "eth0" but not "eth10".
			if(networkInterface.getDisplayName().matches(".*eth\\d")){
				try {
					//Disabling LRO for ethX
					//execute /sbin/ethtool -K ethX lro off
					logger.info("Disabling LRO for: " + networkInterface.getDisplayName() + "");						
					ProcessCommandExecutor.execute(CollectionUtils.list(ETHTOOL, "-K", networkInterface.getDisplayName(), "lro", "off"));
				} catch (IOException e) {
					logger.error( "Error Disabling LRO for: '" + networkInterface.getDisplayName() + "'", e);
				}
			}
		}
	}
	
	/**
	 * Cleanup comes first so stale aliases from a previous run are gone before new interfaces are
	 * created.
	 */
	private void onStartup()  throws Exception {
		cleanAllVirtualNetworkInterfaces();
		disableLroOnPhysicalNetworkInterfaces();
		createScheduler();
	}
	
	private void startService() throws Exception {
		logger.info("Starting Load Balancer Embedded service");
		
		timer = createTimer();
		
		// The current node's token must be a UUID string; UUID.fromString throws otherwise and
		// startup fails.
		DaemonInfo currNodeDaemon = distribConfig.getDaemonForCurrentHost(); 
		String currNodeToken = currNodeDaemon.getToken();
		UUID currNodeId = UUID.fromString(currNodeToken);
		String currNodeName = currNodeDaemon.getSocket().getAddress().getHostAddress();
		
		this.alertSender = createAlertSender();
	
		for(VipConfig vip: lbConfig.getVips()){
			String ipAddr = vip.getHighAvailabilityIP();
			VipState vipState = vipToVipStateMap.get(vip);
			
			// The HA static IP is bound to the alias interface and later switched on or off with
			// leadership in VipState.updateState.
			vipState.haStaticIp = 
				new HighAvailabilityStaticIP(
						vipState.virtualInterface,
						ipAddr,
						timer,
						alertSender,
						lbConfig.getGratuitousArpIntervalMinutes());
	
			// The same VIP address is also bound to the loopback interface, enabled only in
			// layer-4 mode while not suspended.
			vipState.loopbackStaticIp = 
				new LoopbackStaticIP(
						vipState.loopbackInterface,
						ipAddr);
		}
		
		this.leaderElectionActionsExecutor = 
				createLeaderElectionActionsExecutor();
	
		// Lease settings are given in seconds and converted to milliseconds, e.g. a 30-second
		// lease becomes 30000.
		this.election =
				new PullBasedLeaderElection(
							leaderElectionActionsExecutor,
							nopElectionEventHandler, // we don't need notifications of leadership changes
							leaderElectionGroupName,
							currNodeId,
							lbConfig.getLeadershipLeaseSecs() * 1000,
							lbConfig.getLeadershipLeaseRenewalSecs() * 1000, 
							timer
				);

		this.layer4LoadBalancer = createLayer4LoadBalancer();
		
		// Clears layer-4 rules before controllers are built, so they start from an empty table.
		layer4LoadBalancer.clear();
		
		for(VipConfig vip: lbConfig.getVips()){
			// One client pool per VIP address on the same port the local Thrift server uses:
			// daemon port plus the service offset.
			LoadBalancerServiceClientPools.getInstance().create(
						vip.getHighAvailabilityIP(), 
						currNodeDaemon.getPort() + ServiceName.LOAD_BALANCER_SERVICE.getPortOffset()
					);
		}
		
		this.maintenanceStatusReader = 
				createMaintenanceStatusReader();
		
		this.clientFactory = 
				createClientFactory();
		
		this.peerNodesCheckerFactory = 
				createPeerNodeCheckerFactory();
		
		List<String> lbNodes = new ArrayList<>();
		List<StrataNodeInfo> nodeInfos = new ArrayList<>(); 
		
		// Unlike getNodes, every daemon here starts as CONNECTED.
		for (DaemonInfo node : distribConfig.getDaemons()) {
			String nodeName = node.getSocket().getAddress().getHostAddress();
			lbNodes.add(nodeName);
			StrataNodeInfo nodeInfo = 
					new StrataNodeInfo(nodeName, node.getPort())
					.setToken(node.getToken())
					.setStatus(StrataNodeStatus.CONNECTED);  // for now let all nodes be CONNECTED
			nodeInfos.add(nodeInfo);
		}
		
		//this is independent of L4 mode
		this.monitor = 
				new LoadBalancerPeerMonitor(
						clientFactory, 
						lbNodes, 
						lbConfig.getVips(),
						alertSender,
						timer,
						(int)TimeUnit.MINUTES.toMillis(lbConfig.getNoLeaderAlertWindowMinutes()));
		
		// Gives the receiver each VIP's HA static IP, so VIP state can be reached through Thrift
		// calls.
		Map<VipConfig, HighAvailabilityStaticIP> haStaticIps = new HashMap<>();
		
		for(VipConfig vip: lbConfig.getVips()){
			haStaticIps.put(vip, vipToVipStateMap.get(vip).haStaticIp);
		}
		
		this.loadBalancerThriftReceiver = 
				new LoadBalancerThriftReceiver(
						this.election,
						currNodeId,
						currNodeName,
						layer4LoadBalancer,
						(Map) haStaticIps,
						monitor);

		int port = currNodeDaemon.getPort() + ServiceName.LOAD_BALANCER_SERVICE.getPortOffset();
		
		this.loadBalancerThriftServer = 
				new ThriftServer(port, new LoadBalancerService.Processor(loadBalancerThriftReceiver));
				
		logger.info("Starting Load Balancer thrift server");
		loadBalancerThriftServer.start();
		
		// healthStatusReader and layer4Controller stay null without layer 4; every later use
		// checks layer4Enabled first.
		if (layer4Enabled) {
			this.healthStatusReader =
					new PeerClusterNodesHealthStatusReader(
							peerNodesCheckerFactory,
							nodeInfos);

			DaemonInfo masterDaemon = distribConfig.getMasterDaemon();								
			String masterName = masterDaemon.getSocket().getAddress().getHostAddress();
			
			for(VipConfig vip: lbConfig.getVips()){
				VipState vipState = vipToVipStateMap.get(vip);
				
				Layer4LoadBalancerController controller = 
						new Layer4LoadBalancerController(
								currNodeToken,
								healthStatusReader,
								election,
								layer4LoadBalancer,
								vip.getHighAvailabilityIP(),
								masterName,
								lbConfig.isUiBalancingEnabled(),
								nodeInfos);
				
				controller.setOffloadEnabled(lbConfig.getLayer4VipOffloadEnabled());
				
				vipState.layer4Controller = controller;
			}
		}

		// Periodic tasks start last, after every component they touch has been assigned.
		schedulePeriodicUpdate();
	}
	
	
	@Override
	public void unbootstrap() {
		// The base class unbootstraps first; errors from stopping are logged and not thrown.
		super.unbootstrap();
		
		try {
			if (lbConfig.getHighAvailabilityEnabled()) {
				stopService();
			}					
		}
		catch(Exception e) {
			logger.error("Error stopping LoadBalancerEmbeddedService", e);
		}		
	}
	
	private void stopService() throws Exception {		
		logger.info("Stopping Load Balancer Embedded Service");
		
		logger.info("Shutting down Load Balancer thrift server");
		// Shutting down the server first stops peers from reaching this node's receiver while
		// state is torn down.
		loadBalancerThriftServer.shutdown();
 
		//stopping the scheduler will prevent any updates
		//regarding the periodic update task of LB state
		//then update leader state to relinquish leadership if we are the leader
		if(scheduler != null) {
		scheduler.shutdown();
			
			//wait for scheduler to finish any state updates in progress
			if(scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
				//try to relinquish leadership so that
				//another node can become leader
			try{				
				election.relinquishLeadership();
			}
			catch (LeaderElectionException e) {
				logger.error("Unable to relinquish leadership during shutdown, reason: " + e, e);
			}			
			}
			else {
				//couldn't stop the scheduler, the update
				//task is still running, not advisable to perform
				//state cleanup at this time
				
				logger.error("Could not relinquish leadership within timeout");
			}
 		}
		else
		{
			try{				
				// With no scheduler there are no update tasks to wait for, so leadership is given
				// up at once.
				election.relinquishLeadership();
			}
			catch (LeaderElectionException e) {
				logger.error("Unable to relinquish leadership during shutdown, reason: " + e, e);
			}		
		}
		
		// Each VIP drops its HA IP and layer-4 leadership before its loopback IP; an exception
		// here stops the loop and skips the clears below.
		for(VipState vipState : vipToVipStateMap.values()) {
			vipState.unbootstrap();
		}

		vipToVipStateMap.clear();
		
		layer4LoadBalancer.clear();
	}	
	
	/**
	 * note that most of the update logic is pull based
	 * meaning that most of the methods here perform state pulling
	 * and synchronisation with the required data/status handlers
	 */
	
	protected void updateMaintenanceStatus() 
	{
		// Only the daemon-backed reader needs an explicit check; other readers are left as they
		// are.
		if(maintenanceStatusReader instanceof DaemonClusterNodesMaintenanceStatusReader) 
		{
			((DaemonClusterNodesMaintenanceStatusReader)maintenanceStatusReader).runCheck();
		}
	}
	
	protected void updateLeaderState() throws Layer4LoadBalancerException, DistributedConfigException
	{
		try 
		{	
			List<StrataNodeInfo> nodeMaintenanceStates = 
					maintenanceStatusReader.getClusterNodesMaintenanceStatus();
			
			//maintenance status has been obtained
			//record whether this node is in maintenance
			thisNodeInMaintenance = getIsThisNodeInMaintenance(nodeMaintenanceStates);
		}
		catch (ClusterStateReaderException e) {
			
			nodeStateReadingWarningLogger.warn("Error trying to read cluster node states", e);
		}
		
		// A suspended node gives up leadership once; while not suspended it runs one election step
		// each tick.
		boolean suspended = getIsSuspended();
		
		//run leader election if we are not suspended
		if(suspended && !serviceSuspended) {
			try
			{
				election.relinquishLeadership();
				// Set only after a successful relinquish, so a failure is retried on the next
				// tick.
				serviceSuspended = true;

			} 
			catch (LeaderElectionException e) {
				
				leadershipRelinquishWarningLogger.warn("Error trying to relinquish leadership", e);
			}
		}
		else if(!suspended) {
			try {
				// Cleared before execute, so a later suspension gives up leadership again even if
				// this step fails.
				serviceSuspended = false;
				election.execute();
			}
			catch (Exception e) {
			
				leaderElectionWarningLogger.warn("Error running leader election executor", e);
			}

		}
	}
	
	protected void updateLoadBalancerState() 
	{
		try 
		{
			List<StrataNodeInfo> nodeMaintenanceStates = 
					maintenanceStatusReader.getClusterNodesMaintenanceStatus();
			
			// The same status list goes to the monitor and, in layer-4 mode, to the health reader,
			// so both see one snapshot per tick.
			monitor.handleMaintenanceStatusUpdated(nodeMaintenanceStates);
		
			if (layer4Enabled) {
				healthStatusReader.handleMaintenanceStatusUpdated(nodeMaintenanceStates);
			}
		}
		catch (ClusterStateReaderException e) {
			
			nodeStateReadingWarningLogger.warn("Error trying to read cluster node states", e);
		}
		
		try {
			// A critical exception from one VIP ends the loop, so later VIPs are not updated this
			// tick.
			for(VipState vipState: vipToVipStateMap.values()) {
				vipState.updateState();
			}
		}
		catch (Layer4LoadBalancerException e) {
			// cleanup the state and let it be recreated
			// at upcoming cycles
			logger.info("Detected critical error. Clear L4 state of all VIPs to recover on a next update.");
			
			// Clears every VIP, not only the one that failed; the next tick rebuilds the state.
			for(VipState vipState: vipToVipStateMap.values()) {
				vipState.clearL4State();
			}
		}
	}
	
	protected void monitor() {
		if(!getIsSuspended()) {
			monitor.execute();
		}
	}
	
	protected LoadBalancerConfig getLoadBalancerConfig(){
		return lbConfig;
	}
	
	private boolean getIsThisNodeInMaintenance(List<StrataNodeInfo> nodeMaintenanceStates) 
	throws DistributedConfigException
	{
		DaemonInfo currNodeDaemon = distribConfig.getDaemonForCurrentHost();									
		
		return MaintenanceStatusHelper.isNodeInMaintenanceByToken(
				currNodeDaemon.getToken(), 
				nodeMaintenanceStates);
	}
	
	private boolean getIsSuspended() {
		// Suspension is either this node being in maintenance or the suspended flag held by the
		// Thrift receiver.
		return thisNodeInMaintenance || loadBalancerThriftReceiver.isSuspended.get();
	}
	
	/**
	 * Only layer-4 parts keep a member list; without layer 4 nothing here needs updating.
	 */
	private void handleUpdatedDistributedConfig(DistributedConfig newDistConfig) throws DistributedConfigException {
		if (layer4Enabled) {
			List<StrataNodeInfo> nodes =  getNodes(newDistConfig);
			healthStatusReader.handleMembershipUpdated(nodes);
			
			try {
				for(VipConfig vip: lbConfig.getVips()){
					// An exception from one VIP's controller stops updates to the VIPs after it.
					vipToVipStateMap.get(vip).layer4Controller.handleMembershipUpdated(nodes);
				}
			} catch (Layer4LoadBalancerException e) {
				logger.error("Unexpected exception when trying to update load balancer state", e);
			}	
		}
	}
	
	/**
	 * Compares only tokens, ignoring order, address and status. Example: [A,B] vs [B,A] gives
	 * false, [A,B] vs [A,C] gives true. Each token of mineNodes is only looked up, so [A,A] vs
	 * [A,B] gives false.
	 */
	private static boolean areNodesChanged(List<StrataNodeInfo> mineNodes, List<StrataNodeInfo> theirsNodes) {
		if (mineNodes.size() != theirsNodes.size()) {
			return true;
		}
		
		boolean found;
		for(StrataNodeInfo mineNode: mineNodes){
			found = false;
			for (StrataNodeInfo theirsNode: theirsNodes) {
				if(mineNode.getToken().equals(theirsNode.getToken())) {
					found = true;
					break;
				}
			}
			
			if(!found) {
				return true;
			}
		}
		
		return false;
	}
	
	private static List<StrataNodeInfo> getNodes(DistributedConfig config) throws DistributedConfigException{
		List<DaemonInfo> daemons = config.getDaemons();
		List<StrataNodeInfo> nodes = new ArrayList<>();
		
		for(DaemonInfo daemon: daemons){
			String nodeName = daemon.getSocket().getAddress().getHostAddress();
			StrataNodeInfo node = new StrataNodeInfo(nodeName, daemon.getPort())
								.setToken(daemon.getToken())
								.setStatus(StrataNodeStatus.DISCONNECTED);
			
			//master and current node are marked CONNECTED
			if (daemon.getIsMaster() || config.getDaemonForCurrentHost().equals(daemon)) {
				node.setStatus(StrataNodeStatus.CONNECTED);
			}
			
			nodes.add(node);
		}
		
		return nodes;
	}
	
	/**
	 * The pull-based election is polled through execute and getIsLeader, so no callbacks are
	 * needed.
	 */
	private class NopLeaderElectionEventHandler implements ILeaderElectionEventHandler {
		public void onLeadershipAcquired(String groupName) {
			// no-op...nothing to do here
		}
		public void onLeadershipRelinquished(String groupName) {
			// no-op...nothing to do here			
		}
	}
	
	/**
	 * Holds one VIP's interfaces, IPs and optional layer-4 controller; the interfaces come at
	 * construction, the rest in startService.
	 */
	private class VipState{
		private IVirtualNetworkInterface virtualInterface;
		private IVirtualNetworkInterface loopbackInterface;
		private HighAvailabilityStaticIP haStaticIp;
		private LoopbackStaticIP loopbackStaticIp;
		private Layer4LoadBalancerController layer4Controller;
		
		public VipState(VipConfig vip, int virualInterfaceId) {
			virtualInterface = createVirtualNetworkInterface(vip, virualInterfaceId);
			loopbackInterface = createLoopbackNetworkInterface(vip, virualInterfaceId);
		}
		
		public void unbootstrap() throws Layer4LoadBalancerException {
			// Gives up the HA IP first, then layer-4 leadership, so the VIP stops being served
			// before the loopback address is removed.
			haStaticIp.onLeadershipStatus(false);
			
			if(layer4Enabled) {
				layer4Controller.handleLeaderStatusUpdate(false);
			}
			
			//must be done at the end, when all L4 handlers have processed state change
			loopbackStaticIp.onDisable();
		}
		
		public void updateState() throws Layer4LoadBalancerException {
			// The HA static IP follows the election result each tick, so only the leader holds the
			// VIP address.
			haStaticIp.onLeadershipStatus(election.getIsLeader());
				
			//run L4 HA and Health Check, if needed
			if(layer4Enabled) {
				//configure loopback interface
				if(!getIsSuspended()) {
					// The loopback IP and health check run only while not suspended; the
					// controller still updates either way.
					loopbackStaticIp.onEnable();
					
					//do health check
					healthStatusReader.runHealthCheck();
				}
				else {
					loopbackStaticIp.onDisable();
				}
				
				try {
					layer4Controller.update();
				}
				catch (Layer4LoadBalancerException e) {
					logger.error("Unexpected exception when trying to update load balancer state", e);
					// Non-critical errors are logged and the tick goes on; critical ones reach
					// updateLoadBalancerState, which clears all VIPs.
					if(e.isCritical()) {
						throw e;
					}
				}
			}
		}
		
		public void clearL4State() {
			// Without layer 4 the controller is null, so there is nothing to clear.
			if(layer4Enabled) {
				try {
					layer4Controller.clear();
				} catch (Layer4LoadBalancerException e) {
					logger.error("Unexpected exception when trying to clear load balancer state", e);
				}
			}
		}
	}
}
