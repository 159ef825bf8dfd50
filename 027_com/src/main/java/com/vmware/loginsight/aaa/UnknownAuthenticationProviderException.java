/*
 * Thrown when a provider has no registered authenticator, both when a request is built from a name
 * and when the dispatcher finds no map entry.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.commons.exceptions.AuthenticationException;

public class UnknownAuthenticationProviderException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    public UnknownAuthenticationProviderException(String message) {
        super(message);
    }

    public UnknownAuthenticationProviderException(String message, Throwable cause) {
        super(message, cause);
    }

}
