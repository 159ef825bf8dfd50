/*
 * Supplies the current health status of peer nodes as StrataNodeInfo entries.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

import java.util.List;

public interface IClusterNodesHealthStatusReader {

    public abstract List<StrataNodeInfo> getPeerNodesHealthStatus();

}
