/*
 * Holds one login attempt: the login, the password and the provider that should check them, all
 * fixed at construction. The string-provider constructor resolves the provider by name and uses
 * LOCAL when the name is null.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.api.AuthenticationProvider;

import java.util.NoSuchElementException;

public class AuthenticationRequest {
    public final String                    login;
    public final String                    password;
    public final AuthenticationProvider    provider;

    public AuthenticationRequest(String login, String password) {
        this(login, password, AuthenticationProvider.LOCAL);
    }

    public AuthenticationRequest(String login, String password, String provider)
            throws UnknownAuthenticationProviderException {
        this.login = login;
        this.password = password;
        try {
            // A NoSuchElementException from the name lookup is rethrown as
            // UnknownAuthenticationProviderException carrying the name as given.
            this.provider = provider != null ? AuthenticationProvider.fromName(provider) : AuthenticationProvider.LOCAL;
        } catch (NoSuchElementException e) {
            throw new UnknownAuthenticationProviderException(
                    String.format("Unable to locate authentication provider: %s", provider));
        }
    }

    public AuthenticationRequest(String login, String password, AuthenticationProvider provider) {
        this.login = login;
        this.password = password;
        this.provider = provider;
    }
}
