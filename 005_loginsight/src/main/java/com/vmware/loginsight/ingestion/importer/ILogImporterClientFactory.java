/*
 * Supplies LogImporterService clients with a given timeout, either for a given cluster node or for
 * the local node.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

public interface ILogImporterClientFactory {

    LogImporterService.Iface getClient(StrataNodeInfo node, int timeout);

    LogImporterService.Iface getLocalClient(int timeout);
}
