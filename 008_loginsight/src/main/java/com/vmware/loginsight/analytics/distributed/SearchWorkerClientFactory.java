/*
 * Obtains a pooled RPC stub for the search worker service on a node, at the node's base port plus
 * the worker service port offset; any failure yields null.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchWorker;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchWorkerClientPools;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;

import org.apache.logging.log4j.Logger;

/**
 * Factory of clients of search workers for use in distributed search.
 *
 */
public class SearchWorkerClientFactory  implements ISearchWorkerClientFactory {

    private static final Logger logger = CustomLogger.getLogger(SearchWorkerClientFactory.class);

    @Override
    public LogSearchWorker.Iface getWorkerStub(StrataNodeInfo node, int timeoutMillis) {
        try {
            return LogSearchWorkerClientPools.getInstance().getClientStub(node.getHost(), node.getPort()
                    + ServiceName.LOGSEARCH_WORKER_SERVICE.getPortOffset(), timeoutMillis);
        }
        catch (Exception e) {
            // Every exception is logged with the node and swallowed, so callers learn of a failure
            // only through the null return.
            logger.error("Failed to get client stub for node: " + node, e);
            return null;
        }
    }
}
