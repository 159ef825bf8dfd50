/*
 * Keeps a single shared registry of LogSearchWorker client pools, so every caller of getInstance
 * adds to and reads the same map of hostname and port pairs.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.analytics.LogSearchWorker;

import java.util.Objects;

public class LogSearchWorkerClientPools extends ClientPoolsHolder< LogSearchWorker.Iface, LogSearchWorker.Client > {

    /**
     * The holder's static field is set once, during its class initialization on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        public static final LogSearchWorkerClientPools instance = new LogSearchWorkerClientPools();
    }

    public static LogSearchWorkerClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {

        // Rejects a null hostname up front; dismiss later removes the pool and clears the local
        // reference when hostname and port match.
        Objects.requireNonNull(hostname, "hostname cannot be null");
        return add(LogSearchWorker.Iface.class, LogSearchWorker.Client.class, hostname, port, localPool);
    }
}
