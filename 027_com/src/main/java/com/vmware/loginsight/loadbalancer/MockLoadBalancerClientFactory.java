/*
 * Creates a new MockLoadBalancerClient per call, sets its host and stores it in clients under that
 * host, replacing any earlier one.
 */
package com.vmware.loginsight.loadbalancer;

import java.util.HashMap;

public class MockLoadBalancerClientFactory implements ILoadBalancerClientFactory {
    public HashMap<String, MockLoadBalancerClient> clients = new HashMap<>();

    @Override
    public LoadBalancerService.Iface createClient(final String host) {

        MockLoadBalancerClient client = new MockLoadBalancerClient();
        client.host = host;

        this.clients.put(host, client);

        return client;
    }
}
