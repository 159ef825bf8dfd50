/*
 * Builds one health checker per peer node by asking the injected client factory for a
 * load-balancer service client aimed at the node's host, then pairing that client with the node.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.loadbalancer.ILoadBalancerClientFactory;
import com.vmware.loginsight.loadbalancer.LoadBalancerService;

public class LoadBalancerPeerNodeCheckerFactory implements IPeerNodeHealthCheckerFactory {
    private final ILoadBalancerClientFactory clientFactory;

    public LoadBalancerPeerNodeCheckerFactory(ILoadBalancerClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @Override
    public IPeerNodeHealthChecker createPeeNodeChecker(StrataNodeInfo node) {
        // A new client is created for each checker, so checkers never share a client.
        LoadBalancerService.Iface nodeStub = clientFactory.createClient(node.getHost());
        return new LoadBalancerPeerNodeHealthChecker(node, nodeStub);
    }

}
