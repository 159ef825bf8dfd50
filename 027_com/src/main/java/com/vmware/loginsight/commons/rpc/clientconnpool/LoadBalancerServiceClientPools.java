/*
 * Offers one shared registry of LoadBalancerService client pools, where each hostname and port
 * pair maps to at most one pool.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.loadbalancer.LoadBalancerService;

public class LoadBalancerServiceClientPools extends ClientPoolsHolder< LoadBalancerService.Iface, LoadBalancerService.Client > {

    /**
     * The instance is built on the first getInstance call, once, by class initialization.
     */
    private static class SingletonHolder {
        public static final LoadBalancerServiceClientPools instance = new LoadBalancerServiceClientPools();
    }

    public static LoadBalancerServiceClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {
        // With localPool true, the new pool replaces any previous local pool, even one on another
        // port; the old pool stays registered under its own key.
        return add(LoadBalancerService.Iface.class, LoadBalancerService.Client.class, hostname, port, localPool);
    }
}
