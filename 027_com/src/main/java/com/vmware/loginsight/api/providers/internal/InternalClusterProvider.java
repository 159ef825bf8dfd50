/*
 * Single shared entry point that turns internal cluster API calls into Thrift commands for a
 * daemon. Node-targeted calls (restart, health check) turn a node token into a host and port
 * through DistributedConfig and use a pooled client for that node. Membership, token and bootstrap
 * calls go to the local daemon stub. joinWithToken is delegated to ClusterManager once it is
 * initialized. Failures are wrapped as INTERNAL_ERROR ApiProvidersExceptions, except in checkNode,
 * which logs and reports a node that isn't connected.
 */
package com.vmware.loginsight.api.providers.internal;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenRequest;
import com.vmware.loginsight.commons.jointoken.JoinWithTokenResult;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.ClusterManager;
import com.vmware.loginsight.daemon.protocol.commands.ApplyMembershipRequest;
import com.vmware.loginsight.daemon.protocol.commands.ApplyMembershipResult;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RestartCommand;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetTokenResult;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class InternalClusterProvider {
	protected static final Logger logger = CustomLogger.getLogger(InternalClusterProvider.class);
	private static InternalClusterProvider instance = null;
	private ClusterManager clusterManager;
	/**
	 * Built with a one-minute interval and used for the repeated "node not ready" warning from
	 * joinWithToken.
	 */
	private static LogWarningSuppressor nodeNotReadyWarner = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));
	/**
	 * Kept as an encoded i18n key and returned as the result's error, not as translated text.
	 */
	private static final String NODE_NOT_READY_ERROR = I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.DaemonCommandsHandler.nodeNotReady");
	
	
	/**
	 * Returns the singleton instance of this class associated with this VM.
	 *
	 */
	public static synchronized InternalClusterProvider getInstance() {
		// The method is synchronized, so concurrent first callers can't create two instances.
		if (instance == null)
			instance = new InternalClusterProvider();
		return instance;
	}

	/**
	 * Restarts the node named by the token when it resolves to a host. An empty token or an empty
	 * host falls back to the stub registered for the daemon service. Any failure in the lookup or
	 * the call becomes INTERNAL_ERROR with the cause's message.
	 */
	public void doRestart(InternalClusterRequest internalClusterRequest) throws ApiProvidersException {
		String nodeToken = internalClusterRequest.getNodeToken();
		try {
			RestartCommand cmd = new RestartCommand().setWaitForQueued(true);
			DaemonCommands.Iface stub = null;
			if (StringUtils.notEmpty(nodeToken)) {
				DistributedConfig distConfig = ApiProvidersHelper.loadConfig(DistributedConfig.class);
				DaemonInfo di = distConfig.getDaemonForToken(nodeToken);
				if (StringUtils.notEmpty(di.getHost())) {
					DaemonCommandsClientPools dccp = DaemonCommandsClientPools.getInstance();
					// The pool for this host and port is created before a stub is requested from
					// it.
					dccp.create(di.getHost(), di.getPort());
					stub = dccp.getClientStub(di.getHost(), di.getPort());
				}
			}
			if (stub == null){
				stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE,
					"requestCommand");
			}
			stub.requestCommand(MakeCommand.makeCommand(cmd));
		} catch (Exception e) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
		}
	}

	/**
	 * Reports connected only when a getHealthStatus call to the token's node returns without
	 * throwing. An empty token or an empty host gives false without logging; any failure is logged
	 * and also gives false, never an exception.
	 */
	public InternalClusterResponse checkNode(InternalClusterRequest internalClusterRequest) throws ApiProvidersException {
		String nodeToken = internalClusterRequest.getNodeToken();
		InternalClusterResponse internalClusterResponse = new InternalClusterResponse(false);
		if (StringUtils.notEmpty(nodeToken)) {
			try {
				DistributedConfig distConfig = ApiProvidersHelper.loadConfig(DistributedConfig.class);
				DaemonInfo di = distConfig.getDaemonForToken(nodeToken);
				if (StringUtils.notEmpty(di.getHost())) {
					DaemonCommandsClientPools dccp = DaemonCommandsClientPools.getInstance();
					dccp.create(di.getHost(), di.getPort());
					DaemonCommands.Iface stub = dccp.getClientStub(di.getHost(), di.getPort());
					stub.getHealthStatus();
					internalClusterResponse.setConnected(true);
				}
			} catch (Exception e) {
				logger.error("Failure trying to CheckNode for node: " + nodeToken, e);
			}
		}
		return internalClusterResponse;
	}

	/**
	 * Forwards the request to the local daemon. Only TException is wrapped; other runtime
	 * exceptions reach the caller unwrapped.
	 */
	public ApplyMembershipResult applyMembership(ApplyMembershipRequest internalApplyMembershipRequest)
			throws ApiProvidersException {
		try {
			DaemonCommands.Iface daemonClientlocalStub = DaemonCommandsClientPools.getInstance()
					.getLocalClientStub();
			return daemonClientlocalStub.applyMembership(internalApplyMembershipRequest);
		} catch (TException e) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
					"Failed to apply for membership");
		}
	}

	public SetTokenResult setToken(SetTokenRequest internalSetTokenRequest) throws ApiProvidersException {
		try {
			DaemonCommands.Iface daemonClientlocalStub = DaemonCommandsClientPools.getInstance()
					.getLocalClientStub();
			return daemonClientlocalStub.setTokenOnWorker(internalSetTokenRequest);
		} catch (TException e) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
					"Failed to set worker token");
		}
	}

	/**
	 * Approval is carried out by the daemon's setBootstrapped call. The failure is logged here
	 * before being wrapped, unlike in the other local-stub calls.
	 */
	public SetConfigResult approveMembership(SetConfigRequest internalApproveMembershipRequest)
			throws ApiProvidersException {
		try {
			DaemonCommands.Iface daemonClientlocalStub = DaemonCommandsClientPools.getInstance()
					.getLocalClientStub();
			return daemonClientlocalStub
					.setBootstrapped(internalApproveMembershipRequest);
		} catch (TException e) {
			logger.error("Failed to set configuration", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
					"Failed to set configuration");
		}
	}
	
	/**
	 * The ClusterManager instance is stored in the shared field on every call. A missing or
	 * uninitialized manager gives a normal result carrying the error key, not an exception. Any
	 * other failure is replaced by a generic INTERNAL_ERROR.
	 */
	public JoinWithTokenResult joinWithToken(JoinWithTokenRequest request) throws ApiProvidersException {
		try {
			JoinWithTokenResult result = new JoinWithTokenResult();
			clusterManager = ClusterManager.getInstance();
			if (clusterManager == null || !clusterManager.isInitialized()) {
				nodeNotReadyWarner.warn("Cannot serve joinWithToken request because this node is not yet ready.");
				return result.setError(NODE_NOT_READY_ERROR);
			}
			return clusterManager.joinWithToken(request);
		} catch (Exception e) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Failed to join existing deployment.");
		}
		
	}

}
