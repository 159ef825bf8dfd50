/*
 * Carries one nullable connected flag as a serializable response; the no-argument constructor
 * leaves it null, the boolean one sets it.
 */
package com.vmware.loginsight.api.providers.internal;

import java.io.Serializable;

public class InternalClusterResponse implements Serializable {
    private Boolean connected;

    public InternalClusterResponse() {
    }

    public InternalClusterResponse(boolean connected) {
        this.connected = connected;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }
}
