/*
 * Factory for the mock clients that keeps each client in a public map so tests can reach and
 * configure it.
 */
package com.vmware.loginsight.election;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

import java.util.HashMap;

public class MockLeaderElectionClientFactory implements ILeaderElectionClientFactory {

    /**
     * Holds node clients keyed by token and the local client keyed by "localhost".
     */
    public HashMap<String, MockLeaderElectionClient> clients;

    public MockLeaderElectionClientFactory() {
        clients = new HashMap<>();
    }
    @Override
    public LeaderElectionService.Iface createClient(StrataNodeInfo node) {
        // Returns the existing client for a token, so repeated calls for one node share state.
        if (null != clients.get(node.token)) {
            return clients.get(node.token);
        }
        MockLeaderElectionClient client = new MockLeaderElectionClient();
        client.nodeInfo = node;
        clients.put(node.token, client);
        return client;
    }

    @Override
    public LeaderElectionService.Iface createClient() {
        // The local client shares the map with node clients, so a node whose token is "localhost"
        // would get the same entry.
        if (null != clients.get("localhost")) {
            return clients.get("localhost");
        }
        MockLeaderElectionClient client = new MockLeaderElectionClient();
        StrataNodeInfo nodeInfo = new StrataNodeInfo();
        nodeInfo.host = "localhost";
        nodeInfo.port = 1;
        nodeInfo.token = "localhost-token";
        client.nodeInfo = nodeInfo;
        clients.put("localhost", client);
        return client;
    }

}
