/*
 * Carries the reply to an agent update request, an AgentInfo plus a download path that can be set
 * after construction, and can be written with Java serialization or mapped to JSON by Jackson
 * through its getters.
 */
package com.vmware.loginsight.api.providers.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AgentsUpdateResponse implements Serializable {

    private static final long serialVersionUID = 1058875961413827124L;
    private AgentInfo agentInfo;
    private String downloadPath;

    public AgentsUpdateResponse() {
    }

    public AgentsUpdateResponse(AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    /**
     * Jackson writes the agent info under the JSON key versionInfo, not under the property name
     * agentInfo.
     */
    @JsonProperty("versionInfo")
    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public void setAgentInfo(AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
