/*
 * Keeps an in-memory record of virtual services, their real servers and one LoadStats per service
 * and per server, and exposes it through ILayer4LoadBalancer. Public fields let a caller seed or
 * inspect the state directly. The add and remove methods keep the list and the maps in step with
 * each other. A virtual service must be added before any real server that refers to it. Drain mode
 * and rate stats throw UnsupportedOperationException.
 */
package com.vmware.loginsight.loadbalancer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockLayer4LoadBalancer implements ILayer4LoadBalancer {
    /**
     * Insertion-ordered, and getVirtualServices hands out this same list, so a caller sees later
     * adds and removes.
     */
    public List<VirtualService> virtualServices = new ArrayList<>();

    /**
     * A key here is what marks a virtual service as added: addVirtualService rejects a key already
     * present, and addRealServer looks up the server's list here.
     */
    public HashMap<VirtualService, List<RealServer>> virtualServiceToRealServers = new HashMap<>();

    /**
     * Holds one LoadStats per added virtual service, created fresh on add and dropped on remove.
     */
    public HashMap<VirtualService, LoadStats> virtualServiceLoadStats = new HashMap<>();

    /**
     * Holds one LoadStats per added real server; adding the same server again replaces its entry
     * with a new LoadStats.
     */
    public HashMap<RealServer, LoadStats> realServerLoadStats = new HashMap<>();

    /**
     * When false, clear() leaves every service and server in place.
     */
    public boolean cleanServicesOnClear = true;

    @Override
    public List<VirtualService> getVirtualServices() throws Layer4LoadBalancerException {
        return this.virtualServices;
    }

    @Override
    public List<RealServer> getRealServers(final VirtualService virtualService) throws
                                                                                Layer4LoadBalancerException {
        // Returns null for a virtual service that was never added or has been removed; otherwise
        // returns the list held here, not a copy.
        return this.virtualServiceToRealServers.get(virtualService);
    }

    @Override
    public void addVirtualService(final VirtualService virtualService) throws Layer4LoadBalancerException {
        // Duplicates are found by map key, so VirtualService equality decides; on rejection none
        // of the structures change.
        if (this.virtualServiceToRealServers.containsKey(virtualService)) {
            throw new Layer4LoadBalancerException("Cannot add already present virtual service: " + virtualService);
        } else {
            this.virtualServices.add(virtualService);
            this.virtualServiceToRealServers.put(virtualService, new ArrayList<RealServer>());
            this.virtualServiceLoadStats.put(virtualService, new LoadStats());
        }
    }

    @Override
    public void removeVirtualService(final VirtualService virtualService) throws Layer4LoadBalancerException {
        this.virtualServices.remove(virtualService);
        this.virtualServiceToRealServers.remove(virtualService);
        this.virtualServiceLoadStats.remove(virtualService);
    }

    @Override
    public void addRealServer(final RealServer realServer) throws Layer4LoadBalancerException {
        // The server's virtual service must already be added; otherwise get returns null and add
        // throws NullPointerException before any stats are stored.
        this.virtualServiceToRealServers.get(realServer.getVirtualService()).add(realServer);
        this.realServerLoadStats.put(realServer, new LoadStats());
    }

    @Override
    public void removeRealServer(final RealServer realServer) throws Layer4LoadBalancerException {
        List<RealServer> realServers = this.virtualServiceToRealServers.get(realServer.getVirtualService());
        // The list is gone if the virtual service was removed first; the null check still lets the
        // server's stats be dropped.
        if (null != realServers) {
            realServers.remove(realServer);
        }
        this.realServerLoadStats.remove(realServer);
    }

    @Override
    public void putRealServerInDrainMode(final RealServer realServer) throws Layer4LoadBalancerException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void returnRealServerFromDrainMode(final RealServer realServer) throws Layer4LoadBalancerException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() throws Layer4LoadBalancerException {
        if (this.cleanServicesOnClear) {
            this.virtualServices.clear();
            this.virtualServiceToRealServers.clear();
        }
    }

    @Override
    public void getLoadStats(final Map<VirtualService, LoadStats> virtualServiceLoadStats, final
    Map<RealServer, LoadStats> realServerLoadStats) throws Layer4LoadBalancerException {
        // Each target map is emptied and refilled, so it ends with exactly the keys held here; the
        // LoadStats values are the same objects, so later changes to them show through.
        virtualServiceLoadStats.clear();
        virtualServiceLoadStats.putAll(this.virtualServiceLoadStats);

        realServerLoadStats.clear();
        realServerLoadStats.putAll(this.realServerLoadStats);
    }

    @Override
    public void getLoadRateStats(final Map<VirtualService, LoadRateStats> virtualServiceLoadRateStats, final
    Map<RealServer, LoadRateStats> realServerLoadRateStats) throws Layer4LoadBalancerException {
        throw new UnsupportedOperationException();
    }
}
