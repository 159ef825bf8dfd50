/*
 * Builds scheme-tagged auth tokens by prefixing the raw token with a fixed marker string.
 */
package com.vmware.lemans.commons.base.utils;

public class CspAuthUtils {
    private CspAuthUtils() {
    }

    public static final String CSP_AUTHENTICATION_SCHEME_NAME = "#CSP#";
    public static final int CSP_AUTHENTICATION_SCHEME_LENGTH = CSP_AUTHENTICATION_SCHEME_NAME.length();

    /**
     * A null token makes concat throw NullPointerException; the result's length is the token's
     * length plus CSP_AUTHENTICATION_SCHEME_LENGTH.
     */
    public static final String adornToken(String authToken) {
        return CSP_AUTHENTICATION_SCHEME_NAME.concat(authToken);
    }
}
