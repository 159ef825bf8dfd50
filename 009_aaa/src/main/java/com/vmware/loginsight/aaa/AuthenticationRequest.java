/*
 * Holds one login attempt: the credentials, the provider that should check them, and a
 * firstTimeCheck flag. Only the four-argument constructor can set firstTimeCheck to true. The
 * other constructors end with false, and the two-argument form uses the LOCAL provider.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.api.AuthenticationProvider;

import java.util.NoSuchElementException;

/**
 *  A representation of an authentication request.
 */
public class AuthenticationRequest {
    public final String                 login;
    public final String                 password;
    public final boolean                firstTimeCheck;
    public final AuthenticationProvider provider;

    public AuthenticationRequest(String login, String password) {
        this(login, password, AuthenticationProvider.LOCAL);
    }

    public AuthenticationRequest(String login, String password, String provider) throws UnknownAuthenticationProviderException {
        this.login    = login;
        this.password = password;
        try {
            // A null provider name falls back to LOCAL. A NoSuchElementException from the name
            // lookup is rethrown as UnknownAuthenticationProviderException, with the requested
            // name in the message.
            this.provider = provider != null ? AuthenticationProvider.fromName(provider) : AuthenticationProvider.LOCAL;
        } catch (NoSuchElementException nsee) {
            throw new UnknownAuthenticationProviderException(String.format("Unable to locate authentication provider: %s", provider));
        }
        this.firstTimeCheck = false;
    }

    public AuthenticationRequest(String login, String password,
                                 AuthenticationProvider provider) {
        this(login, password, provider, false);
    }

    public AuthenticationRequest(String login, String password,
                                 AuthenticationProvider provider, boolean firstTimeCheck) {
        this.login    = login;
        this.password = password;
        this.provider = provider;
        this.firstTimeCheck = firstTimeCheck;
    }
}
