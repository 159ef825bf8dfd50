/*
 * Thrown when a request names a provider that is known but disabled, as when the dispatcher finds
 * a null entry for it.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.commons.exceptions.AuthenticationException;

public class UnavailableAuthenticationProviderException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public UnavailableAuthenticationProviderException(String message) {
        super(message);
    }

    public UnavailableAuthenticationProviderException(String message, Throwable cause) {
        super(message, cause);
    }

}
