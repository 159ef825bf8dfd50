package com.vmware.loginsight.rbac;

/**
 * An access control operation failed, or a user lacks a capability.
 */
public class RBACException extends Exception {
    private static final long serialVersionUID = 1L;

    public RBACException() {
    }

    public RBACException(String message) {
        super(message);
    }

    public RBACException(Throwable cause) {
        super(cause);
    }

    public RBACException(String message, Throwable cause) {
        super(message, cause);
    }

    public RBACException(Capability capability) {
        super("Missing capability: " + capability);
    }
}
