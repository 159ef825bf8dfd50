/*
 * Stand-in for the i18n client library's VIPClientInitException: raised when the client
 * configuration cannot be loaded.
 */
package com.vmware.vipclient.i18n.exceptions;

public class VIPClientInitException extends Exception {
    public VIPClientInitException(String message) {
        super(message);
    }

    public VIPClientInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
