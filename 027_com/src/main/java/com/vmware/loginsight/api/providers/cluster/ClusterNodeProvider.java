/*
 * Serves cluster node operations for the API as a lazily created singleton: restarting a node,
 * switching maintenance mode, removing a node and listing node details. Calls go over Thrift
 * daemon stubs. A stub comes either from the client pools for a given host and port, or from the
 * stub registry for the daemon service. Listing asks the master daemon for the member set, then
 * queries each node's own stub for version, health and network data, and marks a node that fails
 * to answer as disconnected. Removal relies on the listing to confirm that the node is in
 * maintenance before the local daemon drops its membership.
 */
package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.deployment.DeploymentProvider;
import com.vmware.loginsight.api.providers.deployment.NodeInfoResponse;
import com.vmware.loginsight.api.providers.deployment.NodesListResponse;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetMembersResult;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RemoveMembershipRequest;
import com.vmware.loginsight.daemon.protocol.commands.RemoveMembershipResult;
import com.vmware.loginsight.daemon.protocol.commands.RestartCommand;
import com.vmware.loginsight.daemon.protocol.commands.SetMaintenanceModeRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetMaintenanceModeResult;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.health.protocol.HealthStatus;
import com.vmware.loginsight.health.protocol.NetworkInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponseData;
import com.vmware.loginsight.stats.RequestType;
import com.vmware.loginsight.stats.StatData;
import com.vmware.loginsight.stats.StatId;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class ClusterNodeProvider {
	
	protected final static Logger logger = CustomLogger.getLogger(ClusterNodeProvider.class);
	/**
	 * Ten seconds in milliseconds (10000). It is used as the worker stub timeout and as the client
	 * timeout of stats requests, and the disconnect warning converts it back to seconds.
	 */
	private static final int STUB_CALL_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
		
	private static String ERROR_NODE_NOT_FOUND = "Node with specified ID was not found";
	
	private static ClusterNodeProvider instance = null;
	
	/**
	 * Synchronized so that concurrent first callers cannot create two instances; the constructor
	 * is private, so this is the only way to get one.
	 */
	public static synchronized ClusterNodeProvider getInstance() {
		if (instance == null) {
			instance = new ClusterNodeProvider();
		}
		return instance;
	}
	
	private ClusterNodeProvider() {
	}

	/**
	 * Restarts the node with the specified token, or the local daemon if no node host is found.
	 * 
	 * @param nodeToken
	 * @throws ApiProvidersException
	 */
	public void restartNode(String nodeToken) throws ApiProvidersException {
		// Any failure is reported as an internal error carrying the original message, for example
		// a token with no daemon config or an unreachable host.
		try {
			RestartCommand cmd = new RestartCommand().setWaitForQueued(true);
			DaemonCommands.Iface stub = null;
			if (StringUtils.notEmpty(nodeToken)) {
				DaemonInfo daemonInfo = ApiProvidersHelper.loadConfig(DistributedConfig.class).getDaemonForToken(nodeToken);
				if (StringUtils.notEmpty(daemonInfo.getHost())) {
					DaemonCommandsClientPools dccp = DaemonCommandsClientPools.getInstance();
					// Creates the pool entry for this host and port before asking it for a stub.
					dccp.create(daemonInfo.getHost(), daemonInfo.getPort());
					stub = dccp.getClientStub(daemonInfo.getHost(), daemonInfo.getPort());
				}
			}
			// Reached when the token is empty or its daemon has no host; the command then goes to
			// the registry's daemon service stub.
			if (stub == null) {
				stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "requestCommand");
			}
			stub.requestCommand(MakeCommand.makeCommand(cmd));
		} catch (Exception e) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
		}
	}
	
	public void startMaintenance(String nodeToken) throws ApiProvidersException {
		setWorkerMaintenanceMode(nodeToken, true);
	}
	
	public void stopMaintenance(String nodeToken) throws ApiProvidersException {
		setWorkerMaintenanceMode(nodeToken, false);
	}
	
	/**
	 * Shared by startMaintenance and stopMaintenance. The token and flag travel in one request to
	 * the registry's daemon service stub, not to a pooled stub for the node's host.
	 */
	private void setWorkerMaintenanceMode(String nodeToken, boolean on) throws ApiProvidersException {
		try {
			SetMaintenanceModeRequest request = new SetMaintenanceModeRequest().setToken(nodeToken).setOn(on);
			DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "setMaintenanceMode");
			SetMaintenanceModeResult res = stub.setMaintenanceMode(request);
			// A null result and a result with a non-empty error string both count as failure; each
			// is logged and raised as an internal error.
			if (res == null || StringUtils.notEmpty(res.getError())) {
				String errMsg = "Failed to process request: " + (res == null ? "result is empty" : res.getError());
				logger.error(errMsg);
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, errMsg);
			}
		} catch (TException e) {
			String errMsg = "Failed to process request: " + e.getMessage();
			logger.error(errMsg);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, errMsg);
		}
	}

	public void removeNode(String nodeToken) throws ApiProvidersException {
		// Only an instance where isStandaloneInstance is true may remove nodes; anywhere else the
		// request is refused as forbidden.
		if (!DeploymentProvider.getInstance().isStandaloneInstance()) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN, "This call must be sent to the master");
		}
		
		// Check the token of the current host
		try {
			String token = APIConfigManager.getInstance().getDistributedConfig().getDaemonForCurrentHost().getToken();
			if (token.equals(nodeToken)) {
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "A node cannot remove itself");
			}
		} catch (ApiProvidersException e) {
			throw e;
		} catch (Exception e){
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Failed to get current node token: " + e.getMessage());
		}
		
		// Verify that the node is in maintenance mode
		NodeInfoResponse nodeInfo = getNode(nodeToken);
		// getNode returns null when no listed node carries this token, and that case becomes
		// not-found here.
		if (nodeInfo == null) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ERROR_NODE_NOT_FOUND);
		}
		// getNodeInfo lowercases the status enum name, so a node in maintenance reports
		// "maintenance". A node that did not answer reports "disconnected" and is refused here.
		if (!nodeInfo.getStatus().equalsIgnoreCase("maintenance")) {
			throw new ApiProvidersException(
					ApiProvidersException.HttpResponseCode.FORBIDDEN, 
					"A node, which is not in maintenance mode, cannot be removed from the cluster. " +
							"Please put the node in maintenance first, if you are sure you want to remove it.");
		}
		
		try {
			RemoveMembershipRequest membershipRequest = new RemoveMembershipRequest();
			membershipRequest.setToken(nodeToken);
			// The removal goes to the local daemon's pooled stub, not to the node being removed.
			DaemonCommands.Iface stub = DaemonCommandsClientPools.getInstance().getLocalClientStub();
			RemoveMembershipResult result = stub.removeMembership(membershipRequest);
			if ((result != null) && (!StringUtils.empty(result.getError()))) {
				throw new ApiProvidersException(
						ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, 
						"Failed to remove node : " + (result != null ? result.getError() : "no result"));
			}
		} catch(TException e) {
			String errMsg = "Failed to remove node: " + e.getMessage();
			logger.error(errMsg, e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, errMsg);
		}
	}
	
	/**
	 * @return list of nodesinfo
	 * @throws ApiProvidersException in case of error in getting node info. Please note.
	 * This call will not break at the first occurrence of error, but will collect info from
	 * all other hosts in the cluster
	 */
	public NodesListResponse getNodesList() throws ApiProvidersException {
		// Passing null selects every node instead of one token.
		return getNodesList(null);
	}

	/**
	 * Get the Cluster node by the specified token
	 * 
	 * @param nodeToken
	 *            - the token of the node
	 * @return info about the node
	 * @throws ApiProvidersException
	 *             - if something goes wrong or if no node is found
	 */
	public NodeInfoResponse getNode(String nodeToken) throws ApiProvidersException {
		// One entry is returned and more than one is an internal error. An empty list yields null,
		// so callers must check for it.
		NodesListResponse response = getNodesList(nodeToken);
		if ((response == null) || (response.getNodes() == null)) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ERROR_NODE_NOT_FOUND);
		}
		if (response.getNodes().size() == 1) {
			return response.getNodes().iterator().next();
		} else if(response.getNodes().size() > 1) {
			throw new ApiProvidersException(
					ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
					"More than one nodes were found of the same token" + response.getNodes().size()
							+ "  token = " + nodeToken);
		}
		return null;
	}

	/**
	 * Gets the info of all nodes or the nodes with specified token if not null
	 * 
	 * @param nodeToken
	 *            - the token of the node or null for all nodes
	 * @return the list of info of all (or specified) nodes .
	 * @throws ApiProvidersException
	 *             - if error occurs (on forming the request parameters or the
	 *             request itself). If some nodes' info could not be obtained,
	 *             the error it is only logged an not propagated
	 */
	private NodesListResponse getNodesList(String nodeToken) throws ApiProvidersException {
		// The list is attached to the response up front and filled in place, so the early returns
		// below hand back what has been added so far.
		NodesListResponse response = new NodesListResponse();
		List<NodeInfoResponse> nodeInfoList = new ArrayList<>();
		response.setNodes(nodeInfoList);
		
		try {
			DaemonCommandsClientPools dccp = DaemonCommandsClientPools.getInstance();
			// The master's host and port come from the distributed configuration. A failing lookup
			// throws MissingConfigurationException or DistributedConfigException, which end in the
			// catch below.
			String masterNodeHostname = APIConfigManager.getInstance().getDistributedConfig().getMasterDaemon().getHost();
			int masterNodePort = APIConfigManager.getInstance().getDistributedConfig().getMasterDaemon().getPort();
			DaemonCommands.Iface masterStub;
			
			// Get master node
			if (masterNodeHostname != null) {
				logger.info("Getting the stub for master node: " + masterNodeHostname + " : " + masterNodePort);
				masterStub = dccp.getClientStub(masterNodeHostname, masterNodePort);
			} else {
				// With no master host configured, the local daemon is asked for membership
				// instead.
				masterStub = dccp.getLocalClientStub();
			}
			
			GetMembersResult members = masterStub.getMembers();
			// A failed membership query aborts the whole listing. The client gets only the generic
			// message, while the daemon's error text goes to the log.
			if (!members.succeed) {
				String errorMsg = "Could not get cluster nodes information.";
				logger.error(errorMsg + " " + members.getError());
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, errorMsg);
			}
			
			// Add the master node
			StrataNodeInfo masterInfo = members.getMaster();
			// With no token the master is added first; when the token matches the master, no
			// worker is contacted.
			if (nodeToken == null) {
				nodeInfoList.add(getNodeInfo(masterInfo, masterStub, true));
			} else if (nodeToken.equals(masterInfo.token)) {
				nodeInfoList.add(getNodeInfo(masterInfo, masterStub, true));
				// This was the only node to be processed
				return response;
			}
			
			// Get worker nodes
			for (StrataNodeInfo workerInfo : members.getWorkers()) {
				DaemonCommands.Iface workerStub = null;
				String host = workerInfo.getHost();
				// Workers without a host are skipped, so they never appear in the list or match a
				// token. Each worker stub gets the STUB_CALL_TIMEOUT value.
				if (StringUtils.notEmpty(host)) {
					int port = workerInfo.getPort();
					workerStub = dccp.getClientStub(host, port, STUB_CALL_TIMEOUT);
					if (nodeToken == null) {
						nodeInfoList.add(getNodeInfo(workerInfo, workerStub, false));
					} else if (nodeToken.equals(workerInfo.token)) {
						nodeInfoList.add(getNodeInfo(workerInfo, workerStub, false));
						// This was the only node to be processed
						return response;
					}
				}
			}
		} catch (TException | MissingConfigurationException | DistributedConfigException e) {
			String errorMsg = "Could not get cluster nodes information.";
			logger.error(errorMsg + " " + e.getMessage());
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, errorMsg);
		}

		// When a token matched no node, this returns an empty list rather than an error.
		return response;
	}
	
	/**
	 * Builds one node's entry from its membership record and two calls on that node's stub: a
	 * stats request for the version, then a health request for network data and restart time. If
	 * either call throws a Thrift error, the status becomes "disconnected" and fields not yet
	 * filled stay unset.
	 */
	private NodeInfoResponse getNodeInfo(StrataNodeInfo info, DaemonCommands.Iface client, boolean isPrimary) {
		NodeInfoResponse response = new NodeInfoResponse();
		response.setId(info.getToken());
		
		// *** prepare request stats data
		StatId statId = getDaemonStat("loginsight-version");
		ClusterStatsRequest statsRequest = new ClusterStatsRequest();
		// INDIVIDUAL makes the reply hold per-node values keyed by token, which is how the version
		// is picked out below.
		statsRequest.setRequestType(RequestType.INDIVIDUAL);
		// Caching is turned off so that the version is the daemon's current answer.
		statsRequest.setCacheOptions(new CacheOptions().setUseCache(false));
		// Use reduced timeout for the stats API call to return stats
		statsRequest.setClientTimeout(STUB_CALL_TIMEOUT);
		statsRequest.setSubsetRequest(CollectionUtils.<StatId>list(statId));

		// *** get the version string the daemon
		
		try {
			// A missing stat entry or per-node value leaves the version unset without failing.
			ClusterStatsResponseData responseData = client.getClusterStats(statsRequest).getStatsData().get(statId);
			if (responseData != null && responseData.getIndividualStatsData() != null) {
				StatData versionData = responseData.getIndividualStatsData().get(info.getToken());
				if (versionData != null) {
					response.setVersion(versionData.getStringValue());
				}
			}
			response.setStatus(info.getStatus().name().toLowerCase());

			HealthStatus healthStatus = client.getHealthStatus();
			NetworkInfo network = healthStatus.getNetwork();
			// Address, netmask and gateway all follow the same IPv6-or-IPv4 choice, so the three
			// values come from one address family.
			String ip = NetUtils.isIPv6Favored() ? network.getIp6Address() : network.getIp4Address();
			response.setIP(ip);

			String netmask = NetUtils.isIPv6Favored() ? network.getNetmask6() : network.getNetmask();
			response.setNetmask(netmask);

			String gateway = NetUtils.isIPv6Favored() ? network.getDefaultGateway6() : network.getDefaultGateway();
			response.setGateway(gateway);
			
			response.setDnsServers(network.getDns());
			
			response.setPrimary(isPrimary);
			// Restart time is set only when the system health section reports no error.
			if (StringUtils.empty(healthStatus.getSystem().getError())) {
				response.setLastRestartTime(healthStatus.getSystem().getSystemStartTimestamp());
			}
		} catch (TException e) {
			// This overwrites any status already taken from the membership record before the
			// failure.
			response.setStatus(StrataNodeStatus.DISCONNECTED.name().toLowerCase());
			logger.warn("The node '"
					+ info.getToken()
					+ "' has not responded for "
					+ TimeUnit.MILLISECONDS.toSeconds(STUB_CALL_TIMEOUT)
					+ " seconds and considered as disconnected.");
		}

		return response;
	}

	/**
	 * Builds the stat identifier in the daemon's stat group and type; only the stat name varies,
	 * here the version stat.
	 */
	private StatId getDaemonStat(String name) {
		return new StatId().setStatGroup("com.vmware.loginsight.daemon").setStatType("LogInsightDaemon").setStatName(name);
	}

}
