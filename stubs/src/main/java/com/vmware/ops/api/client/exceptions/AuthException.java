/*
 * Stand-in for the Operations (vROps) suite-api client library's AuthException, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * Thrown when the server refused the credentials or the request.
 */
package com.vmware.ops.api.client.exceptions;

public class AuthException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }
}
