/*
 * Builds client stubs for the log importer service from a shared pool, either for a given node or
 * for the local host. Both methods log any failure and return null, so callers must check for it.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;

import org.apache.logging.log4j.Logger;

public class LogImporterClientFactory
        implements ILogImporterClientFactory
{
    private static final Logger logger = CustomLogger.getLogger(LogImporterClientFactory.class);

    @Override
    public LogImporterService.Iface getClient(StrataNodeInfo node, int timeoutMillis)
    {
        LogImporterService.Iface result = null;
        try {
            result = LogImporterServiceClientPools.getInstance().
                    getClientStub(node.getHost(), node.getPort() + ServiceName.INGESTION_SERVICE.getPortOffset(), timeoutMillis);
        }
        catch (Exception e) {
            logger.error("Failed to get client stub for node: " + node,
                        e);
        }
        return result;
    }

    @Override
    public LogImporterService.Iface getLocalClient(int timeoutMillis)
    {
        LogImporterService.Iface result = null;
        try {
            result = LogImporterServiceClientPools.getInstance().
                    getLocalClientStub(timeoutMillis);
        }
        catch (Exception e) {
            // Unlike getClient, this logs no exception details.
            logger.error("Failed to get the local client stub.");
        }
        return result;
    }
}
