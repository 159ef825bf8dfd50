/*
 * OAuth client registration sent to vIDB; the reply carries the generated secret.
 */
package com.vmware.loginsight.aaa.vidb.dto;

import java.util.List;

/**
 * A client registration body. Every field except secret has a setter, so a request built in code
 * leaves secret null; the secret is only read back through getSecret.
 */
public class VIDBOAuthClientRequest {
    private String clientId;
    private String secret;
    /**
     * scope and grantTypes stay null until set.
     */
    private List<String> scope;
    private List<String> grantTypes;
    /**
     * The three TTL ints stay 0 unless set; no unit or range is checked here.
     */
    private int accessTokenTTL;
    private int refreshTokenTTL;
    private int refreshTokenIdleTTL;
    /**
     * Stays false unless set.
     */
    private boolean rotateSecret;
    /**
     * A list of redirect URIs, unlike the single redirect URI that VIDBOAuthClient keeps.
     */
    private List<String> redirectUri;
    /**
     * Like the other list setters, setRuleSetNames stores the caller's list itself, so later
     * changes to that list show up in this request.
     */
    private List<String> ruleSetNames;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecret() {
        return secret;
    }

    public List<String> getScope() {
        return scope;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }

    public List<String> getGrantTypes() {
        return grantTypes;
    }

    public void setGrantTypes(List<String> grantTypes) {
        this.grantTypes = grantTypes;
    }

    public int getAccessTokenTTL() {
        return accessTokenTTL;
    }

    public void setAccessTokenTTL(int accessTokenTTL) {
        this.accessTokenTTL = accessTokenTTL;
    }

    public int getRefreshTokenTTL() {
        return refreshTokenTTL;
    }

    public void setRefreshTokenTTL(int refreshTokenTTL) {
        this.refreshTokenTTL = refreshTokenTTL;
    }

    public int getRefreshTokenIdleTTL() {
        return refreshTokenIdleTTL;
    }

    public void setRefreshTokenIdleTTL(int refreshTokenIdleTTL) {
        this.refreshTokenIdleTTL = refreshTokenIdleTTL;
    }

    public boolean isRotateSecret() {
        return rotateSecret;
    }

    public void setRotateSecret(boolean rotateSecret) {
        this.rotateSecret = rotateSecret;
    }

    public List<String> getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(List<String> redirectUri) {
        this.redirectUri = redirectUri;
    }

    public List<String> getRuleSetNames() {
        return ruleSetNames;
    }

    public void setRuleSetNames(List<String> ruleSetNames) {
        this.ruleSetNames = ruleSetNames;
    }
}
