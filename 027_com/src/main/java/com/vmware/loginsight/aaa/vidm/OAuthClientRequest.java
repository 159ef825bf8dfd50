/*
 * A Jackson-mapped bean for an OAuth client registration body, with a check that a body returned
 * by VIDM matches the expected client id, redirect URI and refresh-token TTL and has its other
 * required fields filled. The access token and its set time sit alongside but are kept out of the
 * JSON by the JsonIgnore accessors.
 */
package com.vmware.loginsight.aaa.vidm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.commons.StringUtils;

public class OAuthClientRequest {
  
  private String clientId;

  private String secret;

  private String scope;

  private String authGrantTypes;

  private String redirectUri;

  /**
   * The int fields default to 0 when absent from the JSON.
   */
  private int tokenLength;

  private int accessTokenTTL;

  private int refreshTokenTTL;

  private String rememberAs;

  /**
   * A Boolean, so an absent value stays null, which the validation treats as missing.
   */
  private Boolean displayUserGrant;

  private String accessToken;
    
  /**
   * Written by setAccessToken with the current time.
   */
  private Long accessTokenProvidedTime;

  /**
   * JsonIgnore keeps the token out of the serialized and parsed body.
   */
  @JsonIgnore
  public String getAccessToken() {
    return accessToken;
  }

  @JsonIgnore
  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
    this.accessTokenProvidedTime = System.currentTimeMillis();
  }

  /**
   * The no-argument constructor lets Jackson build the object before calling the setters.
   */
  public OAuthClientRequest() {

  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getAuthGrantTypes() {
    return authGrantTypes;
  }

  public void setAuthGrantTypes(String authGrantTypes) {
    this.authGrantTypes = authGrantTypes;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public void setRedirectUri(String redirectUri) {
    this.redirectUri = redirectUri;
  }

  public int getTokenLength() {
    return tokenLength;
  }

  public void setTokenLength(int tokenLength) {
    this.tokenLength = tokenLength;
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

  public String getRememberAs() {
    return rememberAs;
  }

  public void setRememberAs(String rememberAs) {
    this.rememberAs = rememberAs;
  }

  public Boolean getDisplayUserGrant() {
    return displayUserGrant;
  }

  public void setDisplayUserGrant(Boolean displayUserGrant) {
    this.displayUserGrant = displayUserGrant;
  }
  
  /**
   * The client id and redirect URI must match case-insensitively and the refresh-token TTL must
   * match exactly; the secret, scope, grant types and rememberAs must be non-empty, and
   * displayUserGrant must be non-null. tokenLength and accessTokenTTL are not checked. Example: if
   * the body lacked refreshTokenTTL it stays 0, so expecting 60 fails.
   */
  public void validateOAuthClientRequest(String clientID, String redirectUri, int refreshTokenTTL) throws ValidationException {
    // Each empty check precedes its equalsIgnoreCase, and the chain short-circuits on the first
    // failing condition.
    boolean isValid = (!StringUtils.empty(this.clientId) && this.clientId.equalsIgnoreCase(clientID)
        && !StringUtils.empty(this.secret) && !StringUtils.empty(this.scope) && !StringUtils.empty(this.authGrantTypes)
        && !StringUtils.empty(this.redirectUri)
        && this.redirectUri.equalsIgnoreCase(redirectUri) && !StringUtils.empty(this.rememberAs) && this.displayUserGrant != null
        && this.refreshTokenTTL == refreshTokenTTL);
    if (!isValid) {
      // One message covers every failing field; it does not say which one failed.
      throw new ValidationException("Missing required field(s) in OAuth client response body.");
    }
  }
}
