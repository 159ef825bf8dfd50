/*
 * Supplies nodes with their maintenance status and throws ClusterStateReaderException when the
 * status can't be read.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

import java.util.List;

public interface IClusterNodesMaintenanceStatusReader {

    public abstract List<StrataNodeInfo> getClusterNodesMaintenanceStatus() throws ClusterStateReaderException;

}
