/*
 * Keeps a static registry that maps each Thrift service to its client pool holder and hands out
 * client stubs for the local node, for a node given by IP, or for the master node. A static block
 * fills that map and lists the DaemonCommands methods that must run on the master. initDaemon and
 * initThriftServices then create pools from the distributed and service-group config; local-only
 * services are addressed on localhost at the daemon port plus the service's port offset.
 * getClientStub routes each call to a master or a local stub by its method name, checks by
 * reflection that the method exists, and wraps any failure in a TException. The node type is
 * fetched lazily from the local daemon pool and cached, and it decides whether a master stub
 * really points at another node.
 */
package com.vmware.loginsight.web.thrift;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientPoolsHolder;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.InProductionChecksClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LeaderElectionServiceClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LoadBalancerServiceClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogExportServiceClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchWorkerClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.PeerLogImporterServiceClientPools;
import com.vmware.loginsight.commons.rpc.clientconnpool.ServiceRegistryClientPools;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MasterFQDNUnresolvableException;
import com.vmware.loginsight.config.SearcherConfig;
import com.vmware.loginsight.config.ServiceGroupConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.config.distributed.ServiceSocketAddress;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.config.UIConfigManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class ThriftStubsRegistry
{
	private static final Logger logger = CustomLogger.getLogger(ThriftStubsRegistry.class);

	/**
	 * Filled once in the static block and only read afterwards. A service that is not put here
	 * gets null back, so the later get(service).getAll() or getLocalClientStub calls fail for it.
	 */
	private static Map<ServiceName, ClientPoolsHolder<?, ?>> serviceNameToPoolsHolder = new HashMap<>();
	/**
	 * Holds, per service, the method names that must be sent to the master. Lookups use
	 * List.contains, so names must match exactly, including case.
	 */
	private static Map<ServiceName,List<String>> runOnlyOnMaster = new HashMap<>();
	
	/**
	 * Null until first asked. UNKNOWN counts as not cached, so getNodeType queries the daemon
	 * again on the next call.
	 */
	private static StrataNodeType nodeType;
	
	static {
		serviceNameToPoolsHolder.put(ServiceName.LOGSEARCH_MASTER_SERVICE, LogSearchMasterClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.LOGSEARCH_WORKER_SERVICE, LogSearchWorkerClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.DAEMON_SERVICE, DaemonCommandsClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.REGISTRY_SERVICE, ServiceRegistryClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.INGESTION_SERVICE, LogImporterServiceClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.PEER_INGESTION_SERVICE, PeerLogImporterServiceClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.LOAD_BALANCER_SERVICE, LoadBalancerServiceClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.LEADER_ELECTION_SERVICE, LeaderElectionServiceClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.IN_PRODUCTION_CHECKS_SERVICE, InProductionChecksClientPools.getInstance());
		serviceNameToPoolsHolder.put(ServiceName.LOG_EXPORT_SERVICE, LogExportServiceClientPools.getInstance());
		
		//init for all thrift services empty method names list
		for (ServiceName service : serviceNameToPoolsHolder.keySet())
		{
			// Every service in the pools map gets a list, so isMasterMethod can call contains on
			// it without a null check.
			runOnlyOnMaster.put(service, new ArrayList<>());
		}
		//in DaemonCommands service we define the method names that should only be invoked on the master
		runOnlyOnMaster.get(ServiceName.DAEMON_SERVICE).addAll(Arrays.asList("applyMembership", "approveMembership", "removeMembership", "join", "getMembershipPendingWorkers", "getMembers", "getNodeStatus", "setMaintenanceMode"));
	}
	
	/**
	 * Creates the local daemon pool, marked local, from this host's daemon socket. Config errors
	 * are only logged, so startup continues without that pool.
	 */
	public static void initDaemon()
	{
		DistributedConfig distributedConfig = UIConfigManager.getDistributedConfig();
		try
		{
			InetSocketAddress socket = distributedConfig.getDaemonForCurrentHost().getSocket();
			DaemonCommandsClientPools.getInstance().create(socket.getAddress().getHostAddress(), socket.getPort(), true);
		}
		catch (DistributedConfigException e)
		{
			logger.error("Failed to init daemon", e);
		}
	}
	
	/**
	 * Builds pools for the search master, ingestion, search worker, load balancer, leader
	 * election, in-production checks and log export services, in that order. The registry and peer
	 * ingestion pools are not created here. A config exception from any step stops the steps after
	 * it and reaches the caller.
	 */
	public static void initThriftServices() throws Exception
	{
		logger.info("Initializing client pools...");
		initSearchRegistryAndClientPool();
		initIngestionClientPool();
		initSearchWorkerClientPool();
		initLoadBalancerClientPool();
		initLeaderElectionClientPool();
		initInProductionChecksClientPool();
		initLogExportClientPool();

		// getNodeType asks the local daemon pool, so it only sees WORKER if initDaemon has already
		// created that pool. On a worker a second, non-local daemon pool is added for the master,
		// and getMasterClientStub later finds it by host name.
		if (getNodeType() == StrataNodeType.WORKER)
		{
			DaemonInfo masterInfo = UIConfigManager.getDistributedConfig().getMasterDaemon();
			DaemonCommandsClientPools.getInstance().create(masterInfo.getHost(), masterInfo.getPort(), false);
		}

	}
	
	/**
	 * Helper method for getting client stub of the given service on the local node.
	 */
	public static <I> I getClientStub(ServiceName service) throws TException
	{
		// Neither master-only list contains a null entry, so a null method name is never routed to
		// the master.
		return getClientStub(service, null);
	}

	/**
	 * Helper method for getting client stub for the given service and method name (maybe either the local node or the master node depending on the method name).
	 */
	public static <I> I getClientStub(ServiceName service, String methodName) throws TException
	{
		// Timeout 0 is forwarded unchanged to the pool's getClientStub.
		return getClientStub(service, methodName, 0);
	}
	
	/**
	 * Helper method for getting client stub for the given service and method name (maybe either the local node or the master node depending on the method name).
	 */
	@SuppressWarnings("unchecked")
	public static <I> I getClientStub(ServiceName service, String methodName, int timeout) throws TException
	{
		I stub = null;
		if (logger.isDebugEnabled())
		{
			logger.debug("getClientStub() was called with service name '" + service.getDisplayName() + "' and method name '" + methodName + "'");
		}
		
		try
		{
			// Services that are not Thrift services are rejected before any pool lookup.
			if (!service.getIsThriftService())
			{
				throw new Exception("Service '" + service.getDisplayName() + "' is not a thrift service");
			}
			
			// if a method call is specified, check if it is a method that should be run only on the master, or the local node, and get the suitable stub so that the method will run on the correct node.
			if (isMasterMethod(service, methodName))
			{
				// Example: DAEMON_SERVICE with "join" comes here. On a standalone or unknown node,
				// getMasterClientStub still falls back to the local stub.
				stub = getMasterClientStub(service, timeout);
			}
			else
			{
				stub = (I) getLocalClientStub(service, timeout);
			}
			
			// Only the stub class's own declared methods are scanned, and names are compared
			// ignoring case. Routing above uses exact case, so "JOIN" passes this check but goes
			// to the local node.
			if (StringUtils.notEmpty(methodName) && !methodExists(stub, methodName))
			{
				throw new Exception("Method '" + methodName + "' does not exist for client stub of type '" + stub.getClass().getName() + "'");
			}
		}
		catch (Exception e)
		{
			// Config errors, lookup errors and missing-method errors all reach callers as a
			// TException wrapping the cause.
			throw new TException(e);
		}
		
		return stub;
	}
	
	/**
	 * Returns a stub from the first pool found whose host name resolves to the given IP text. The
	 * textual addresses are compared ignoring case. Each pool's host name is resolved in turn,
	 * which may trigger a name lookup. If several pools match, findAny may return any of them. The
	 * stub is requested with timeout 0.
	 */
	@SuppressWarnings("unchecked")
	public static <I> I getClientStub(String clientIP, ServiceName service) throws Exception
	{
		Optional<I> oStub = Optional.empty();
		
		try
		{
			oStub = serviceNameToPoolsHolder.get(service).getAll()
				.stream()
				.filter(p -> {
					try
					{
						InetAddress hostIP = InetAddress.getByName(p.getHostname());
						return hostIP.getHostAddress().equalsIgnoreCase(clientIP);
					}
					catch (Exception e)
					{
						// A checked exception cannot leave the lambda, so a resolution failure is
						// wrapped here and turned back into a checked Exception at the outer
						// catch.
						throw new RuntimeException(e);
					}
				})
				.map(p -> (I) p.getClientStub(0))
				.findAny();
		}
		catch (RuntimeException e)
		{
			throw new Exception(e);
		}
		
		// An empty result means no pool was created for that IP.
		return oStub.orElseThrow(() -> new Exception("The '" + service.getDisplayName() + "' client pool was not initialized with " + clientIP));
	}
	
	/**
	 * Standalone and unknown nodes have no separate master, so the local stub is used. Otherwise a
	 * pool's host name matches the master's host either as written or as its resolved IP, ignoring
	 * case. Example: a pool created with the IP that the master's host name resolves to fails the
	 * first comparison but passes the second.
	 */
	@SuppressWarnings("unchecked")
	public static <I> I getMasterClientStub(ServiceName service, int timeout, DistributedConfig distributedConfig) throws Exception
	{
		if (getNodeType() == StrataNodeType.STANDALONE || getNodeType() == StrataNodeType.UNKNOWN)
		{
			return ThriftStubsRegistry.<I>getLocalClientStub(service, timeout);
		}
		
		if (distributedConfig == null)
		{
			// A null config means the current UI config is read.
			distributedConfig = UIConfigManager.getDistributedConfig();
		}
		DaemonInfo masterInfo = distributedConfig.getMasterDaemon();
		
		Optional<I> oStub = Optional.empty();
		
		try
		{
			//Find the client pool for this service on the master node
			oStub = serviceNameToPoolsHolder.get(service)
				.getAll()
				.stream()
				.filter(p -> {
					String hostname = p.getHostname();
					try
					{
						// Because || short-circuits, the master host is resolved only for pools
						// whose host name is not already a literal match.
						return hostname.equalsIgnoreCase(masterInfo.getHost())
							|| hostname.equalsIgnoreCase(InetAddress.getByName(masterInfo.getHost()).getHostAddress());
					}
					catch (UnknownHostException e)
					{
						throw new RuntimeException(e);
					}
				})
				.map(p -> (I) p.getClientStub(timeout))
				.findAny();
		}
		catch (RuntimeException e)
		{
			throw new Exception(e);
		}
		
		return oStub.orElseThrow(() -> new Exception("The '" + service.getDisplayName() + "' client pool was not initialized with the master's node address"));
	}
	
	public static <I> I getMasterClientStub(ServiceName service, int timeout) throws Exception
	{
		return getMasterClientStub(service, timeout, null);
	}
	
	@SuppressWarnings("unchecked")
	private static <I> I getLocalClientStub(ServiceName service, int timeout) throws Exception
	{
		// The holder alone decides which of its pools is local. This method does no host matching.
		return (I) serviceNameToPoolsHolder.get(service).getLocalClientStub(timeout);
	}
	
	/**
	 * Returns true on the first declared method whose name equals methodName ignoring case.
	 * Overloads or inherited methods make no difference to the result beyond that.
	 */
	private static <I> boolean methodExists(I stub, String methodName)
	{
		for (Method method : stub.getClass().getDeclaredMethods())
		{
			if (method.getName().equalsIgnoreCase(methodName))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets up the search master pools. With masterless search there is a single local pool on
	 * localhost. Otherwise there is one pool per configured address, each flagged local when it
	 * belongs to this host.
	 */
	private static void initSearchRegistryAndClientPool() throws DistributedConfigException, MasterFQDNUnresolvableException
	{
		DistributedConfig distributedConfig = UIConfigManager.getDistributedConfig();
		ServiceGroupConfig serviceGroupConfig = UIConfigManager.getServiceGroupConfig();
		DaemonInfo localDaemon = distributedConfig.getDaemonForCurrentHost();
		InetSocketAddress localSocket = localDaemon.getSocket();
		
		SearcherConfig searcherConfig = UIConfigManager.getSearcherConfig();
		
		logger.info("Started with masterless search " + (searcherConfig.getMasterlessSearchEnabled() ? "enabled" : "disabled"));
		
		//In masterless-search scenario, search master is running locally, otherwise search master is running on designated nodes.
		if (searcherConfig.getMasterlessSearchEnabled())
		{
			// Example: daemon port P and search master offset O give localhost:P+O.
			int port = localSocket.getPort() + ServiceName.LOGSEARCH_MASTER_SERVICE.getPortOffset();
			LogSearchMasterClientPools.getInstance().create(NetUtils.LOCALHOST, port, true);
			logger.info("Initialize LogSearchMasterService client pool for: " + NetUtils.LOCALHOST + ", port: " + port);
		}
		else
		{
			// Addresses come from the service-group config. The pools are created with IP text, so
			// later lookups by host name must match either the literal IP or its resolution.
			distributedConfig
			.getAddressesForThriftService(ServiceName.LOGSEARCH_MASTER_SERVICE, serviceGroupConfig)
			.forEach(address -> {
				boolean local = isLocal(localDaemon, ServiceName.LOGSEARCH_MASTER_SERVICE, address);
				logger.info("Initialize LogSearchMasterService client pool for: " + address.getSocket().getAddress().getHostAddress() + ", port: " + address.getSocket().getPort() + "; local: " + local);
				LogSearchMasterClientPools.getInstance().create(address.getSocket().getAddress().getHostAddress(), address.getSocket().getPort(), local);
			});
		}
	}

	/**
	 * Creates one ingestion pool per configured address, flagged local by port and IP against this
	 * host's daemon.
	 */
	private static void initIngestionClientPool() throws DistributedConfigException, MasterFQDNUnresolvableException
	{
		DistributedConfig distributedConfig = UIConfigManager.getDistributedConfig();
		ServiceGroupConfig serviceGroupConfig = UIConfigManager.getServiceGroupConfig();
		DaemonInfo localDaemon = distributedConfig.getDaemonForCurrentHost();
		
		distributedConfig
			.getAddressesForThriftService(ServiceName.INGESTION_SERVICE, serviceGroupConfig)
			.forEach(address -> {
				boolean local = isLocal(localDaemon, ServiceName.INGESTION_SERVICE, address);
				logger.info("Initialize ingestion service client pool for: " + address.getSocket().getAddress().getHostAddress() + ", port: " + address.getSocket().getPort() + "; local: " + local);
				LogImporterServiceClientPools.getInstance().create(address.getSocket().getAddress().getHostAddress(), address.getSocket().getPort(), local);
			});
	}
	
	/**
	 * Creates one search worker pool per configured address, using the same local test as
	 * ingestion.
	 */
	private static void initSearchWorkerClientPool() throws DistributedConfigException, MasterFQDNUnresolvableException
	{
		DistributedConfig distributedConfig = UIConfigManager.getDistributedConfig();
		ServiceGroupConfig serviceGroupConfig = UIConfigManager.getServiceGroupConfig();
		DaemonInfo localDaemon = distributedConfig.getDaemonForCurrentHost();
		
		distributedConfig
			.getAddressesForThriftService(ServiceName.LOGSEARCH_WORKER_SERVICE, serviceGroupConfig)
			.forEach(address -> {
				boolean local = isLocal(localDaemon, ServiceName.LOGSEARCH_WORKER_SERVICE, address);
				logger.info("Initialize LogSearchWorkerService client pool for: " + address.getSocket().getAddress().getHostAddress() + ", port: " + address.getSocket().getPort() + "; local: " + local);
				LogSearchWorkerClientPools.getInstance().create(address.getSocket().getAddress().getHostAddress(), address.getSocket().getPort(), local);
			});
	}
	
	/**
	 * The load balancer is only ever reached on localhost, at the daemon port plus its offset.
	 */
	private static void initLoadBalancerClientPool() throws DistributedConfigException, MasterFQDNUnresolvableException
	{
		DistributedConfig distributedConfig = UIConfigManager.getDistributedConfig();
		InetSocketAddress socket = distributedConfig.getDaemonForCurrentHost().getSocket();
		int port = socket.getPort() + ServiceName.LOAD_BALANCER_SERVICE.getPortOffset();
		LoadBalancerServiceClientPools.getInstance().create(NetUtils.LOCALHOST, port, true);
	}
	
	/**
	 * Leader election is only ever reached on localhost, at the daemon port plus its offset.
	 */
	private static void initLeaderElectionClientPool() throws DistributedConfigException, MasterFQDNUnresolvableException
	{
		DistributedConfig distributedConfig = UIConfigManager.getDistributedConfig();
		InetSocketAddress socket = distributedConfig.getDaemonForCurrentHost().getSocket();
		int port = socket.getPort() + ServiceName.LEADER_ELECTION_SERVICE.getPortOffset();
		LeaderElectionServiceClientPools.getInstance().create(NetUtils.LOCALHOST, port, true);
	}

	private static void initInProductionChecksClientPool() throws DistributedConfigException, MasterFQDNUnresolvableException
	{
		DistributedConfig distributedConfig = UIConfigManager.getDistributedConfig();
		InetSocketAddress socket = distributedConfig.getDaemonForCurrentHost().getSocket();

		int port = socket.getPort() + ServiceName.IN_PRODUCTION_CHECKS_SERVICE.getPortOffset();
		// create reports failure through its boolean result. A false result is only logged, and
		// the remaining initialization still runs.
		if (InProductionChecksClientPools.getInstance().create(NetUtils.LOCALHOST, port, true))
		{
			logger.info("Initialized InProductionChecks client pool for: " + NetUtils.LOCALHOST + ", port: " + port);
		}
		else
		{
			logger.error("Did not Initialize InProductionChecks client pool for: " + NetUtils.LOCALHOST + ", port: " + port);
		}
	}

	private static void initLogExportClientPool() throws DistributedConfigException, MasterFQDNUnresolvableException
	{
		DistributedConfig distributedConfig = UIConfigManager.getDistributedConfig();
		InetSocketAddress socket = distributedConfig.getDaemonForCurrentHost().getSocket();

		int port = socket.getPort() + ServiceName.LOG_EXPORT_SERVICE.getPortOffset();
		// As with in-production checks, a failed create is logged and does not stop startup.
		if (LogExportServiceClientPools.getInstance().create(NetUtils.LOCALHOST, port, true))
		{
			logger.info("Initialized LogExport client pool for: " + NetUtils.LOCALHOST + ", port: " + port);
		}
		else
		{
			logger.error("Did not Initialize LogExport client pool for: " + NetUtils.LOCALHOST + ", port: " + port);
		}
	}
	
	/**
	 * A configured address is local only when its port equals the local daemon port plus the
	 * service offset and its IP equals the daemon's IP. Example: daemon at A:P with offset O gives
	 * true for A:P+O and false for B:P+O or A:P.
	 */
	private static boolean isLocal(DaemonInfo localDaemon, ServiceName sName, ServiceSocketAddress sAddress)
	{
		InetSocketAddress localAddress = localDaemon.getSocket();
		
		int servicePort = localAddress.getPort() + sName.getPortOffset();
		if (servicePort != sAddress.getSocket().getPort())
		{
			return false;
		}
		
		// InetAddress.equals compares the raw IP bytes, not host names.
		return localAddress.getAddress().equals(sAddress.getSocket().getAddress());
	}
	
	private static boolean isMasterMethod(ServiceName service, String methodName)
	{
		// True only for a non-empty name listed for this service. With the current lists, that
		// means DaemonCommands methods such as "join" or "getMembers".
		return (StringUtils.notEmpty(methodName) && runOnlyOnMaster.get(service).contains(methodName));
	}
	
	private static StrataNodeType getNodeType()
	{
		// A node type of null or UNKNOWN triggers a fresh daemon query, so a daemon that was
		// unreachable earlier is asked again on a later call.
		if (nodeType == null || nodeType == StrataNodeType.UNKNOWN)
		{
			StrataNodeType type;
			try
			{
				DaemonCommands.Iface stub = DaemonCommandsClientPools.getInstance().getLocalClientStub();
				type = stub.getNodeType();
			}
			catch (Exception e)
			{
				logger.error("Failed to get node type", e);
				// A failed query yields UNKNOWN, which makes getMasterClientStub use the local
				// stub and makes initThriftServices skip the master daemon pool.
				type = StrataNodeType.UNKNOWN;
			}
			// UNKNOWN is stored too, but the check above makes sure it is replaced on the next
			// call.
			nodeType = type;
		}
		return nodeType;
	}
}
