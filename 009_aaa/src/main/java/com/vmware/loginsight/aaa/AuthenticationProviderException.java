package com.vmware.loginsight.aaa;

import com.vmware.loginsight.commons.exceptions.AuthenticationException;

/**
 * Thrown when the provider itself failed (e.g. its database could not be read), so the
 * credentials could not be checked.
 */
public class AuthenticationProviderException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public AuthenticationProviderException(String message) {
        super(message);
    }

    public AuthenticationProviderException(String message, Throwable cause) {
        super(message, cause);
    }

}
