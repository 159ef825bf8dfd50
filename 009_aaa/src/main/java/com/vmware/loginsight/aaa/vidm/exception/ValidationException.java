package com.vmware.loginsight.aaa.vidm.exception;

/**
 * Thrown when a response or token from the identity manager lacks required fields or is not
 * valid.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }
}
