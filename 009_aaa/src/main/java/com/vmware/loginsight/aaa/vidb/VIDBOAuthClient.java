/*
 * The OAuth clients registered in vIDB, one per client id: id, secret and redirect URI, plus the
 * cached access token and the time (ms since the epoch) after which it must be renewed.
 */
package com.vmware.loginsight.aaa.vidb;

import com.vmware.loginsight.commons.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class VIDBOAuthClient {
    private static final Map<String, VIDBOAuthClient> INSTANCES = new HashMap<>();

    private String clientId;
    private String secret;
    private String redirectUri;
    private String accessToken;
    private long expiresIn;

    private VIDBOAuthClient() {
    }

    /**
     * Returns the client kept for this client id, so clients with other ids are left as they are;
     * the call overwrites its secret and redirect URI, and a changed secret drops its cached token.
     */
    public static synchronized VIDBOAuthClient getInstance(String clientId, String secret, String redirectUri) {
        if (StringUtils.empty(clientId) || StringUtils.empty(secret) || StringUtils.empty(redirectUri)) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        VIDBOAuthClient client = INSTANCES.computeIfAbsent(clientId, id -> new VIDBOAuthClient());
        synchronized (client) {
            if (!secret.equals(client.secret)) {
                client.accessToken = null;
                client.expiresIn = 0L;
            }
            client.clientId = clientId;
            client.secret = secret;
            client.redirectUri = redirectUri;
        }
        return client;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    public synchronized String getSecret() {
        return secret;
    }

    public synchronized String getRedirectUri() {
        return redirectUri;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public synchronized void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public synchronized boolean isAccessTokenInvalid() {
        return accessToken == null || System.currentTimeMillis() >= expiresIn;
    }
}
