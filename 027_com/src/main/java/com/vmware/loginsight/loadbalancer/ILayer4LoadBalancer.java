/*
 * Abstracts a layer-4 load balancer as virtual services fronting real servers. Callers list, add
 * and remove both kinds, move real servers into and out of drain mode, clear the whole
 * configuration, and read counters. Every operation reports failure by throwing
 * Layer4LoadBalancerException.
 */
package com.vmware.loginsight.loadbalancer;

import java.util.List;
import java.util.Map;

public interface ILayer4LoadBalancer {
    List<VirtualService> getVirtualServices()
            throws Layer4LoadBalancerException;

    List<RealServer> getRealServers(VirtualService service)
            throws Layer4LoadBalancerException;

    void addVirtualService(VirtualService service)
            throws Layer4LoadBalancerException;

    void removeVirtualService(VirtualService service)
            throws Layer4LoadBalancerException;

    void addRealServer(RealServer realServer)
            throws Layer4LoadBalancerException;

    void removeRealServer(RealServer realServer)
            throws Layer4LoadBalancerException;

    void putRealServerInDrainMode(RealServer realServer)
            throws Layer4LoadBalancerException;

    void returnRealServerFromDrainMode(RealServer realServer)
            throws Layer4LoadBalancerException;

    void clear()
            throws Layer4LoadBalancerException;

    /**
     * Results are written into the two caller-supplied maps, one keyed by virtual service and one
     * by real server, rather than returned.
     */
    void getLoadStats(Map<VirtualService, LoadStats> vsStats, Map<RealServer, LoadStats> rsStats)
            throws Layer4LoadBalancerException;

    void getLoadRateStats(Map<VirtualService, LoadRateStats> vsStats, Map<RealServer, LoadRateStats> rsStats)
            throws Layer4LoadBalancerException;
}
