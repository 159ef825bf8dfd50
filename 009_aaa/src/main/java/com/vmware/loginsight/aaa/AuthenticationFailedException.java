package com.vmware.loginsight.aaa;

import com.vmware.loginsight.commons.exceptions.AuthenticationException;

/**
 * Thrown when the provider was reached and refused the credentials (wrong password, unknown or
 * locked user, no permitted group).
 */
public class AuthenticationFailedException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationFailedException(Throwable cause) {
        super(cause);
    }

}
