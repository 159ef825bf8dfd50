/*
 * Stand-in for the Operations (vROps) suite-api client library's ServerException, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * Thrown when the server failed a request, or could not be reached.
 */
package com.vmware.ops.api.client.exceptions;

public class ServerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
