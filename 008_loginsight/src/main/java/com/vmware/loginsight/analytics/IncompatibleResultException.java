/*
 * Unchecked exception with a message and an optional cause, so callers need not declare it.
 */
package com.vmware.loginsight.analytics;

public class IncompatibleResultException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IncompatibleResultException(String message) {
        super(message);
    }

    public IncompatibleResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
