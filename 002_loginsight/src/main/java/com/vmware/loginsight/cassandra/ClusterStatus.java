/*
 * Holds the node statuses of a cluster and picks out the nodes whose status and state match, by
 * asking each NodeStatus through its matches method.
 */
package com.vmware.loginsight.cassandra;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of the Cassandra cluster as nodetool status reports them.
 */
public class ClusterStatus {

    private final List<NodeStatus> nodeStatuses;

    public ClusterStatus(List<NodeStatus> nodeStatuses) {
        this.nodeStatuses = nodeStatuses;
    }

    public List<NodeStatus> getNodeStatuses() {
        return nodeStatuses;
    }

    /**
     * Builds a new list each call, in stored order, of the nodes for which matches(status, state)
     * is true; the list is empty when none match.
     */
    public List<NodeStatus> getNodeStatuses(NodeStatus.STATUS status, NodeStatus.STATE state) {
        List<NodeStatus> matching = new ArrayList<>();
        for (NodeStatus nodeStatus : nodeStatuses) {
            if (nodeStatus.matches(status, state)) {
                matching.add(nodeStatus);
            }
        }
        return matching;
    }
}
