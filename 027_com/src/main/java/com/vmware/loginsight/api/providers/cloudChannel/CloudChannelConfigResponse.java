/*
 * Serializable reply holding only a result message; the provider returns one after adding,
 * updating or deleting a cloud channel, and its getter gives the text back.
 */
package com.vmware.loginsight.api.providers.cloudChannel;

import java.io.Serializable;

public class CloudChannelConfigResponse implements Serializable {

    private static final long serialVersionUID = -3488303719268578348L;

    private String message;

    public CloudChannelConfigResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
    
}
