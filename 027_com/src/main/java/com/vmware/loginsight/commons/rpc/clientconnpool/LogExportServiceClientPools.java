/*
 * Holds the single shared set of LogExport client pools, and create ties the generic keyed-pool
 * logic of the base class to the LogExport interface and client classes.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.logexport.LogExport;

import java.util.Objects;

public class LogExportServiceClientPools extends ClientPoolsHolder< LogExport.Iface, LogExport.Client > {

    /**
     * The holder idiom gives lazy, one-time creation of the shared instance.
     */
    private static class SingletonHolder {
        public static final LogExportServiceClientPools instance = new LogExportServiceClientPools();
    }

    public static LogExportServiceClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {
        Objects.requireNonNull(hostname, "hostname cannot be null");
        // Returns true only when no pool was registered yet for this exact hostname and port.
        return add(LogExport.Iface.class, LogExport.Client.class, hostname, port, localPool);
    }

}
