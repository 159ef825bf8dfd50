/*
 * Obtains a pooled RPC stub for the search master service on a node, at the node's base port plus
 * the master service port offset; any failure yields null.
 */
package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;

import org.apache.logging.log4j.Logger;

/**
 * Factory of clients of search masters for use in distributed search.
 *
 */
public class SearchMasterClientFactory implements ISearchMasterClientFactory {

    private static final Logger logger = CustomLogger.getLogger(SearchMasterClientFactory.class);

    @Override
    public LogSearchMaster.Iface getMasterStub(StrataNodeInfo node, int timeoutMillis) {
        try {
            return LogSearchMasterClientPools.getInstance().getClientStub(node.getHost(), node.getPort()
                    + ServiceName.LOGSEARCH_MASTER_SERVICE.getPortOffset(), timeoutMillis);
        }
        catch (Exception e) {
            // Every exception is logged with the node and swallowed, so a null return is the only
            // failure signal and callers must check for it.
            logger.error("Failed to get client stub for node: " + node, e);
            return null;
        }
    }
}
