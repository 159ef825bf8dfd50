/*
 * Hands out leader election service stubs, one per node plus one local stub, and caches each stub
 * once it is created. Creation failures are logged and return null without caching anything, so a
 * later call tries again.
 */
package com.vmware.loginsight.election;

import com.vmware.loginsight.commons.rpc.clientconnpool.LeaderElectionServiceClientPools;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class LeaderElectionClientFactory implements ILeaderElectionClientFactory {
	
	private static final Logger logger = CustomLogger.getLogger(LeaderElectionClientFactory.class);
	
	/**
	 * Passed unchanged to the client pools for both kinds of stub.
	 */
	private final int timeout = 2000;
	
	/**
	 * Keyed by StrataNodeInfo, so lookups depend on that type's equals and hashCode.
	 */
	private Map<StrataNodeInfo, LeaderElectionService.Iface> clientCache = new HashMap<>();
	private LeaderElectionService.Iface localServiceStub;

	@Override
	public LeaderElectionService.Iface createClient(StrataNodeInfo node) {
		if (clientCache.containsKey(node)) {
            return clientCache.get(node);
        }
		
		LeaderElectionService.Iface client = null;
		try {
	           // The service port is the node's base port plus the leader election service's
	           // offset.
	           client = LeaderElectionServiceClientPools.getInstance().getClientStub(node.getHost(), node.getPort() + ServiceName.LEADER_ELECTION_SERVICE.getPortOffset(), this.timeout);
	            clientCache.put(node, client);
		} catch (TException e) {
			logger.error("Unable to create Leader Election Service client stub for host: " + node.getHost(), e);
		}
		return client;
	}

	@Override
	public LeaderElectionService.Iface createClient() {
		if (null != localServiceStub){
			return localServiceStub;
		}
		
		try {
			// Stays null after a TException, so the next call attempts creation again.
			localServiceStub = LeaderElectionServiceClientPools.getInstance().getLocalClientStub(this.timeout);
		} catch (TException e) {
			logger.error("Unable to create default Leader Election Service client stub", e);
		}
		
		return localServiceStub;
	}
}
