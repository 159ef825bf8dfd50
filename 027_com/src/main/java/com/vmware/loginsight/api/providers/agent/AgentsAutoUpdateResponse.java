package com.vmware.loginsight.api.providers.agent;

/**
 * Whether agents update themselves: {"enable": true|false}, as AgentsAutoUpdateRequest sets it.
 */
public class AgentsAutoUpdateResponse {

    private boolean enable;

    public AgentsAutoUpdateResponse(boolean enable) {
        this.enable = enable;
    }

    public boolean getEnable() {
        return enable;
    }
}
