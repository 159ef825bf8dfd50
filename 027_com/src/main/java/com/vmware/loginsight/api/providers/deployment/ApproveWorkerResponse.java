/*
 * Response describing the outcome of a worker approval: the master's hostname plus a ClusterNode
 * record for the worker as the cluster sees it. Both the outer class and the nested node only hold
 * values and perform no checks, so any field may be null until it is set.
 */
package com.vmware.loginsight.api.providers.deployment;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;

import java.io.Serializable;
import java.util.UUID;

public class ApproveWorkerResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Static nested, so it can be built without an outer response instance; its token is a UUID,
     * unlike the string token carried in the approval request.
     */
    public static class ClusterNode {
        private UUID token;
        private String hostname;
        private StrataNodeStatus status;
        private String fullVersion;

        public UUID getToken() {
            return token;
        }

        public void setToken(UUID token) {
            this.token = token;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public StrataNodeStatus getStatus() {
            return status;
        }

        public void setStatus(StrataNodeStatus status) {
            this.status = status;
        }

        public String getFullVersion() {
            return fullVersion;
        }

        public void setFullVersion(String fullVersion) {
            this.fullVersion = fullVersion;
        }
    }

    private String masterHostname;
    private ClusterNode clusterNode;

    public String getMasterHostname() {
        return masterHostname;
    }

    public void setMasterHostname(String masterHostname) {
        this.masterHostname = masterHostname;
    }

    public ClusterNode getClusterNode() {
        return clusterNode;
    }

    public void setClusterNode(ClusterNode clusterNode) {
        this.clusterNode = clusterNode;
    }
}
