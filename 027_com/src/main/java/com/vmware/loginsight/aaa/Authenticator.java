/*
 * Dispatches each request to the authenticator registered for its provider: LOCAL always, and AD
 * and VIDM only when enabled in the configuration. The map keeps a null value for a disabled
 * provider, so a lookup tells apart a provider that is absent, one that is present but disabled,
 * and one that is available.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.aaa.ad.ActiveDirectoryAuthenticator;
import com.vmware.loginsight.aaa.local.LocalAuthenticator;
import com.vmware.loginsight.aaa.vidm.VIDMAuthenticator;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.api.AuthenticationProvider;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.AuthenticationConfig;

import java.util.HashMap;
import java.util.Map;

public class Authenticator implements IAuthenticator {
    private final Map<AuthenticationProvider, IAuthenticator> authenticators = new HashMap<>();

    public Authenticator(AuthenticationConfig authConfig) {
        this(
                new LocalAuthenticator(authConfig),
                authConfig.getADAuthConfig().isEnabled() ? new ActiveDirectoryAuthenticator(authConfig.getADAuthConfig())
                        : null, authConfig.getVIDMAuthConfig().isEnabled() ? new VIDMAuthenticator(authConfig) : null);
    }

    /**
     * All three keys are put even when ad or vidm is null; the null entry marks the provider as
     * known but disabled.
     */
    protected Authenticator(LocalAuthenticator local, ActiveDirectoryAuthenticator ad, VIDMAuthenticator vidm) {
        authenticators.put(AuthenticationProvider.LOCAL, local);
        authenticators.put(AuthenticationProvider.AD, ad);
        authenticators.put(AuthenticationProvider.VIDM, vidm);
    }

    @Override
    public User authenticate(AuthenticationRequest req) throws AuthenticationException, UserNotFoundException {
        // this serves as the sentinel: getOrDefault returns it only when the key is absent, while
        // a present key with a null value returns null. Example: with AD disabled, an AD request
        // gets null and raises UnavailableAuthenticationProviderException.
        IAuthenticator authenticator = authenticators.getOrDefault(req.provider, this);
        if (authenticator == this) {
            throw new UnknownAuthenticationProviderException(String.format("Unable to locate authentication provider: %s",
                    req.provider.getName()));
        }
        if (authenticator == null) {
            throw new UnavailableAuthenticationProviderException(String.format("The authentication provider is not available: %s",
                    req.provider.getName()));
        }
        return authenticator.authenticate(req);
    }
}
