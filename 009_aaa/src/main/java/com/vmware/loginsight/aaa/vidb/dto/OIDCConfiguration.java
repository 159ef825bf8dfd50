/*
 * OIDC discovery document of a vIDB tenant: issuer and the endpoints the connector calls.
 */
package com.vmware.loginsight.aaa.vidb.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The annotations map the snake_case discovery keys onto camelCase fields; issuer needs none
 * because its key and field name match.
 */
public class OIDCConfiguration {
    private String issuer;
    @JsonProperty("authorization_endpoint")
    private String authorizationEndpoint;
    @JsonProperty("token_endpoint")
    private String tokenEndpoint;
    @JsonProperty("userinfo_endpoint")
    private String userinfoEndpoint;
    @JsonProperty("jwks_uri")
    private String jwksUri;

    public String getIssuer() {
        return issuer;
    }

    /**
     * The only setter, so the issuer is the one value code can overwrite after parsing.
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getUserinfoEndpoint() {
        return userinfoEndpoint;
    }

    public String getJwksUri() {
        return jwksUri;
    }
}
