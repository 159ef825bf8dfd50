/*
 * Maintains one shared registry of LogSearchMaster client pools; a pool must be created for a
 * hostname and port before stubs for that pair can be fetched, otherwise lookups throw TException.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.analytics.LogSearchMaster;

import java.util.Objects;

public class LogSearchMasterClientPools extends ClientPoolsHolder< LogSearchMaster.Iface, LogSearchMaster.Client > {

    /**
     * Singleton instance, built once when getInstance first runs.
     */
    private static class SingletonHolder {
        public static final LogSearchMasterClientPools instance = new LogSearchMasterClientPools();
    }

    public static LogSearchMasterClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {

        Objects.requireNonNull(hostname, "hostname cannot be null");
        // Keys are formed as hostname||port, so "host" and "HOST" on the same port become two
        // separate pools.
        return add(LogSearchMaster.Iface.class, LogSearchMaster.Client.class, hostname, port, localPool);
    }
}
