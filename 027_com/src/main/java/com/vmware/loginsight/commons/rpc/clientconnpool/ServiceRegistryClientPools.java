/*
 * Offers one shared registry of ServiceRegistry client pools, from which callers take stubs for a
 * given hostname and port, from any registered pool, or from the local one.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.services.registry.ServiceRegistry;

import java.util.Objects;

public class ServiceRegistryClientPools extends ClientPoolsHolder< ServiceRegistry.Iface, ServiceRegistry.Client > {

    /**
     * The instance exists only after the first getInstance call.
     */
    private static class SingletonHolder {
        public static final ServiceRegistryClientPools instance = new ServiceRegistryClientPools();
    }

    public static ServiceRegistryClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {

        Objects.requireNonNull(hostname, "hostname cannot be null");
        // The pool is built inside the synchronized add, so concurrent creates for one pair yield
        // exactly one pool and one true result.
        return add(ServiceRegistry.Iface.class, ServiceRegistry.Client.class, hostname, port, localPool);
    }
}
