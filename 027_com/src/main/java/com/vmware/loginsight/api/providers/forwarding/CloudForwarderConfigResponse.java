/*
 * Holds one status text, set once at construction, that the cloud forwarder add, update and delete
 * calls return.
 */
package com.vmware.loginsight.api.providers.forwarding;

import java.io.Serializable;

public class CloudForwarderConfigResponse implements Serializable {
    private static final long serialVersionUID = -69498134558679770L;

    private String message;

    public CloudForwarderConfigResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
