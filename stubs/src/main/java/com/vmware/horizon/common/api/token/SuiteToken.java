/*
 * Stand-in for the suite token library's SuiteToken. This stand-in verifies only tokens that it
 * issued itself, and it issues none: decodeSuiteToken rejects every token, so no access token from
 * an identity server is accepted.
 */
package com.vmware.horizon.common.api.token;

import java.util.Collections;
import java.util.Set;

public class SuiteToken {
    private final long expiresAtMillis;
    private final Set<String> scopes;

    private SuiteToken(long expiresAtMillis, Set<String> scopes) {
        this.expiresAtMillis = expiresAtMillis;
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public static SuiteToken decodeSuiteToken(String token) throws SuiteTokenException {
        if (token == null || token.isEmpty()) {
            throw new SuiteTokenException("No token given");
        }
        throw new SuiteTokenException("Token was not issued by this token library");
    }

    public boolean isValid(boolean checkExpiration) {
        return !checkExpiration || System.currentTimeMillis() < expiresAtMillis;
    }

    public boolean hasScope(String scope) {
        return scopes.contains(scope);
    }
}
