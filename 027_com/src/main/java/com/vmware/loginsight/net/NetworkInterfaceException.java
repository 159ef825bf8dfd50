/*
 * Checked exception raised when a network interface command or lookup fails, optionally carrying
 * the cause.
 */
package com.vmware.loginsight.net;

public class NetworkInterfaceException extends Exception {
    private static final long serialVersionUID = 1L;

    public NetworkInterfaceException(String message) {
        super(message);
    }

    public NetworkInterfaceException(String message, Exception cause) {
        super(message, cause);
    }

}
