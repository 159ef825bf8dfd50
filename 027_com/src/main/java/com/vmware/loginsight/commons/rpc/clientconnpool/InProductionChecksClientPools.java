/*
 * Keeps a single process-wide set of InProductionChecks client pools, one per hostname and port
 * pair, created through the shared add logic of the base class.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.prodcheck.service.InProductionChecks;

import java.util.Objects;

public class InProductionChecksClientPools extends ClientPoolsHolder< InProductionChecks.Iface, InProductionChecks.Client > {

    /**
     * The holder class is initialized only on the first getInstance call, so exactly one instance
     * is built, lazily and without explicit locking.
     */
    private static class SingletonHolder {
        public static final InProductionChecksClientPools instance = new InProductionChecksClientPools();
    }

    public static InProductionChecksClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {

        // A null hostname fails here first; otherwise a repeated hostname and port returns false
        // with a warning instead of building a new pool.
        Objects.requireNonNull(hostname, "hostname cannot be null");
        return add(InProductionChecks.Iface.class, InProductionChecks.Client.class, hostname, port, localPool);
    }

}
