package com.vmware.lemans.commons.base.model;

import java.util.Map;

/**
 * Command response model. Used to represent Action command response.
 */
public class CommandResponse {
    /** set of response headers */
    public Map<String, String> headers;
    /** response status code. */
    public int statusCode;
    /** response body*/
    public String body;
}
