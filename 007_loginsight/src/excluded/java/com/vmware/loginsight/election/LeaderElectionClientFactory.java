/*
 * Hands out Leader Election Service client stubs, one per remote node plus one local stub, and
 * keeps each for reuse after the first successful lookup. Remote stubs come from the shared client
 * pool for the node's host, at the node's port shifted by the service's port offset. A lookup that
 * throws is logged and yields null and nothing is stored, so the next call tries again.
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

    private final int timeout = 2000;

    /**
     * Entries are never evicted, and lookup depends on StrataNodeInfo equality.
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
            // For example, a node port of 1000 and an offset of 3 would address port 1003.
            client = (LeaderElectionService.Iface) LeaderElectionServiceClientPools.getInstance().getClientStub(
                    node.getHost(),
                    node.getPort() + ServiceName.LEADER_ELECTION_SERVICE.getPortOffset(),
                    timeout);
            clientCache.put(node, client);
        } catch (TException e) {
            // The stub is not cached on failure, so this returns null and a later call for the
            // same node retries the pool.
            logger.error("Unable to create Leader Election Service client stub for host: " + node.getHost(), e);
        }
        return client;
    }

    @Override
    public LeaderElectionService.Iface createClient() {
        // The local stub is created once and reused; it stays null after a failed lookup, so the
        // next call retries.
        if (null != localServiceStub) {
            return localServiceStub;
        }
        try {
            localServiceStub = (LeaderElectionService.Iface) LeaderElectionServiceClientPools.getInstance()
                    .getLocalClientStub(timeout);
        } catch (TException e) {
            logger.error("Unable to create default Leader Election Service client stub", e);
        }
        return localServiceStub;
    }

}
