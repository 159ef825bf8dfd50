/*
 * The one OAuth client registered in vIDB: id, secret and redirect URI from the settings, plus the
 * cached access token and the time (ms since the epoch) after which it must be renewed.
 */
package com.vmware.loginsight.aaa.vidb;

import com.vmware.loginsight.commons.StringUtils;

public class VIDBOAuthClient {
    private static final VIDBOAuthClient INSTANCE = new VIDBOAuthClient();

    private String clientId;
    private String secret;
    private String redirectUri;
    private String accessToken;
    private long expiresIn;

    private VIDBOAuthClient() {
    }

    /**
     * Every call overwrites the client id, secret and redirect URI for all holders; a changed
     * client drops the cached token.
     */
    public static synchronized VIDBOAuthClient getInstance(String clientId, String secret, String redirectUri) {
        if (StringUtils.empty(clientId) || StringUtils.empty(secret) || StringUtils.empty(redirectUri)) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        if (!clientId.equals(INSTANCE.clientId) || !secret.equals(INSTANCE.secret)) {
            INSTANCE.accessToken = null;
            INSTANCE.expiresIn = 0L;
        }
        INSTANCE.clientId = clientId;
        INSTANCE.secret = secret;
        INSTANCE.redirectUri = redirectUri;
        return INSTANCE;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSecret() {
        return secret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public synchronized void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public boolean isAccessTokenInvalid() {
        return accessToken == null || System.currentTimeMillis() >= expiresIn;
    }
}
