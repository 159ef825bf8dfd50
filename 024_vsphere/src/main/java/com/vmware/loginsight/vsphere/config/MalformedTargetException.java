/*
 * Checked exception raised when a syslog target string or request cannot be turned into a host,
 * port and URI.
 */
package com.vmware.loginsight.vsphere.config;

public class MalformedTargetException extends Exception {
    private static final long serialVersionUID = 1L;

    public MalformedTargetException(String msg) {
        super(msg);
    }

    public MalformedTargetException(String msg, Exception cause) {
        super(msg, cause);
    }

    public MalformedTargetException(Exception cause) {
        super(cause);
    }
}
