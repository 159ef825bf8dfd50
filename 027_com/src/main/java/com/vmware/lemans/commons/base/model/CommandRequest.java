package com.vmware.lemans.commons.base.model;

import java.util.Map;

/**
 * Command request model. Used to represent Action command request.
 */
public class CommandRequest {
    /** Action to perform */
    public Service.Action action;
    /* set of request headers */
    public Map<String, String> headers;
    /** URI path and query parameters */
    public String path;
    /** Optional request body. */
    public String body;

    /**
     * Valid only when both action and path are set; headers and body may be null.
     */
    public boolean validate() {
        return this.action == null || this.path == null ? false : true;
    }
}
