package com.vmware.loginsight.ingestion.cluster;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;

import java.util.List;

/**
 * This interface is used to provide cluster membership information to interested parties
 * Interested parties may be
 * 1) clients that wish to connect to individual nodes to view or modify their current state,
 * 2) clients that wish to connect to individual nodes to forward data that have been received to them
 *
 * It is agnostic to the communication protocol used between the interested parties
 */
public interface IClusterMembershipManager {
    // Returns current node, true for the node that _this_ manager is running on
    IngestionNode getSelfNode();

    // Returns current list of ingestion nodes
    List<IngestionNode> getClusterPeerNodes();
    
    /**
     * Each peer is paired with its status. In ClusterStateManager, MAINTENANCE overrides CONNECTED
     * and DISCONNECTED.
     */
    List<Pair<IngestionNode,StrataNodeStatus>> getClusterPeerNodesAndStatus();

    // Registers handler to receive notifications about membership changes
    void registerEventHandler(IClusterMembershipEventHandler handler);
}
