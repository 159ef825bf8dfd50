/*
 * Supplies one shared holder of LogImporterService client pools, indexed by hostname and port,
 * from which stubs are drawn by pair, from any pool, or from the local pool.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.ingestion.importer.LogImporterService;

public class LogImporterServiceClientPools extends ClientPoolsHolder< LogImporterService.Iface, LogImporterService.Client > {

    /**
     * Created on first use of getInstance.
     */
    private static class SingletonHolder {
        public static final LogImporterServiceClientPools instance = new LogImporterServiceClientPools();
    }

    public static LogImporterServiceClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {
        // A null hostname is rejected inside add; a duplicate pair logs a warning and returns
        // false.
        return add(LogImporterService.Iface.class, LogImporterService.Client.class, hostname, port, localPool);
    }
}
