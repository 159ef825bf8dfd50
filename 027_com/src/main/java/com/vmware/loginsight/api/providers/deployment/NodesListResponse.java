/*
 * Wraps a list of NodeInfoResponse entries; the setter stores the list reference it is given, so
 * later changes by the caller show through the getter.
 */
package com.vmware.loginsight.api.providers.deployment;

import java.io.Serializable;
import java.util.List;

public class NodesListResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<NodeInfoResponse> nodes;

    public List<NodeInfoResponse> getNodes() {
        return nodes;
    }

    public void setNodes(List<NodeInfoResponse> nodes) {
        this.nodes = nodes;
    }
}
