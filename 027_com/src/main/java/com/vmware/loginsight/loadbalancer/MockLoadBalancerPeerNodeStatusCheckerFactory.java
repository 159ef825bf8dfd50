/*
 * Builds a LoadBalancerPeerNodeHealthChecker for a node by asking the given client factory for a
 * stub for the node's host and pairing the two. With a MockLoadBalancerClientFactory, the stub
 * each checker uses can then be found in that factory's clients map under the same host.
 */
package com.vmware.loginsight.loadbalancer;

import com.vmware.loginsight.cluster.IPeerNodeHealthChecker;
import com.vmware.loginsight.cluster.IPeerNodeHealthCheckerFactory;
import com.vmware.loginsight.cluster.LoadBalancerPeerNodeHealthChecker;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public class MockLoadBalancerPeerNodeStatusCheckerFactory implements IPeerNodeHealthCheckerFactory {

    private ILoadBalancerClientFactory clientFactory;

    public MockLoadBalancerPeerNodeStatusCheckerFactory(final ILoadBalancerClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @Override
    public IPeerNodeHealthChecker createPeeNodeChecker(StrataNodeInfo node) {
        LoadBalancerService.Iface nodeStub = this.clientFactory.createClient(node.host);

        return new LoadBalancerPeerNodeHealthChecker(node, nodeStub);
    }
}
