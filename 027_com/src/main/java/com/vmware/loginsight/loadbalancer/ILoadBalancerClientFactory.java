/*
 * Creates a LoadBalancerService client for the given host; the peer checker factory calls it once
 * per node.
 */
package com.vmware.loginsight.loadbalancer;

public interface ILoadBalancerClientFactory {
    LoadBalancerService.Iface createClient(String host);
}
