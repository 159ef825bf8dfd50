package com.vmware.loginsight.ingestion.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;
import com.vmware.loginsight.ingestion.importer.HealthMetric;

import java.util.Map;

/**
 * ClusterStateManager calls these methods while holding its internal mutex. A slow handler
 * therefore delays other dispatches and registrations.
 */
public interface IClusterMembershipEventHandler {

    // Called by ClusterStateManager to inform about self node
    void onSelfNodeUpdated(IngestionNode selfNode);

    // Invoked to signal that given node should be added the distribution nodes list
    void onPeerNodeAdded(IngestionNode node);

    // Invoked to signal that given node should be removed from the distribution nodes list
    void onPeerNodeRemoved(IngestionNode node);

    // Invoked to signal that the node's status has changed from previousState to newState
    void onPeerNodeStatusChanged(IngestionNode node, StrataNodeStatus previousState, StrataNodeStatus newState);

    /**
     * Called on each health round for an online peer with non-empty metrics, not only when they
     * change.
     */
    void onPeerNodeHealthMetricsReceived(IngestionNode node, Map<HealthMetric, Double> healthMetrics);
}
