/*
 * Combines per-node version replies into one cluster view. addNode records each node and keeps
 * version and fullVersion only while every added node matches the version and none is offline;
 * otherwise both are cleared.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.commons.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class VersionResponse {

    String version;
    String fullVersion;
    Boolean stable;
    Boolean offline;
    Map<String, VersionResponse> nodes;

    public VersionResponse() {

    }

    public VersionResponse(String version, String fullVersion) {
        this.version = version;
        this.fullVersion = fullVersion;
    }

    public void addNode(String nodeId, VersionResponse versionResponse) {
        if(nodes==null) nodes = new HashMap<>();

        // The first node seeds stable and both versions unchecked. For example, adding nodes at
        // 2.0 and then 2.1 leaves stable false and both versions null.
        if(nodes.isEmpty()) {
            stable = true;
            version = versionResponse.version;
            fullVersion = versionResponse.fullVersion;
        } else if (stable) {
            if((versionResponse.offline!=null && versionResponse.offline) ||
                    StringUtils.empty(versionResponse.version) ||
                    !versionResponse.version.equals(nodes.values().iterator().next().version)) {
                stable = false;
                version = null;
                fullVersion = null;
            }
        }
        // The node is stored even when it broke stability. A repeated nodeId replaces the earlier
        // entry without stable being checked again.
        nodes.put(nodeId,versionResponse);

    }

    public boolean isStable() {
        // A null stable, meaning no node has been added yet, reads as false.
        return Boolean.TRUE.equals(stable);
    }

    public String getVersion() {
        return version;
    }

    public String getFullVersion() {
        return fullVersion;
    }

    public static VersionResponse offline() {
        VersionResponse versionResponse = new VersionResponse();
        versionResponse.offline = true;
        return versionResponse;
    }

}
