/*
 * Subtype of ValidationException offering a no-argument constructor and one that passes a message
 * straight to the parent.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class ValidationUserDomainException extends ValidationException {
    private static final long serialVersionUID = -5856884261876089098L;

    public ValidationUserDomainException() {
        super();
    }

    public ValidationUserDomainException(String message) {
        super(message);
    }
}
