package com.vmware.loginsight.commons.exceptions;

/**
 * An operation should be tried again.
 */
public class RetryException extends Exception {
    private static final long serialVersionUID = 1L;

    public RetryException(String message) {
        super(message);
    }
}
