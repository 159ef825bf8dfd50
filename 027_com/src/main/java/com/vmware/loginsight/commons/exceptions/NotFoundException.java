/*
 * Checked exception offering the four standard Throwable constructor forms; with a cause alone,
 * the message is taken from the cause's toString.
 */
package com.vmware.loginsight.commons.exceptions;

/**
 * A requested object does not exist.
 */
public class NotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
