/*
 * Read-only view of the cluster: this node and all member nodes.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

import java.util.List;

public interface IClusterMembershipReader {

    public abstract StrataNodeInfo getSelfNode();

    public abstract List<StrataNodeInfo> getClusterNodes();

}
