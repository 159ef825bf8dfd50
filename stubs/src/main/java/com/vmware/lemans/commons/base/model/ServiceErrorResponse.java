// Stand-in for the gateway client library's ServiceErrorResponse (not on Maven Central): an error
// carried in a gateway message.
package com.vmware.lemans.commons.base.model;

public class ServiceErrorResponse {
    public String message;
    public int statusCode;

    public static ServiceErrorResponse create(Throwable t, int statusCode) {
        ServiceErrorResponse error = new ServiceErrorResponse();
        error.message = t.getMessage();
        error.statusCode = statusCode;
        return error;
    }
}
