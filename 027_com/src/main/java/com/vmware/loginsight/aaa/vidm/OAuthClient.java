/*
 * An enum singleton that holds the OAuth client id, secret and redirect URI for VIDM, plus the
 * cached access token, the time it was set and its lifetime in minutes. The getInstance overloads
 * overwrite the credentials on the one shared instance and return it. setAccessToken stamps the
 * current time, which hasAccessTokenExpired compares against the TTL.
 */
package com.vmware.loginsight.aaa.vidm;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;

import java.util.concurrent.TimeUnit;

public enum OAuthClient {
  INSTANCE;

  private String clientId;
  private String secret;
  private String redirectUri;
  private String accessToken;
  private Long accessTokenProvidedTime;
  private int accessTokenTTL;

  /**
   * Rejects a null config or any empty client id, secret or redirect URL before delegating.
   */
  public synchronized OAuthClient getInstance(VIDMAuthenticationConfig config) {
    if (config == null || StringUtils.empty(config.getAuthVIDMClientId()) || StringUtils.empty(config.authVIDMUnencryptedClientSecret())
        || StringUtils.empty(config.getAuthVIDMRedirectUrl())) {
      throw new IllegalArgumentException("Invalid arguments");
    }
    return getInstance(config.getAuthVIDMClientId(), config.authVIDMUnencryptedClientSecret(), config.getAuthVIDMRedirectUrl());
  }

  public synchronized OAuthClient getInstance(String clientId, String secret, String redirectUri) {
    if (StringUtils.empty(clientId) || StringUtils.empty(secret) || StringUtils.empty(redirectUri)) {
      throw new IllegalArgumentException("Invalid arguments");
    }
    // Because INSTANCE is shared, each call replaces the credentials seen by every holder of the
    // client.
    this.clientId = clientId;
    this.secret = secret;
    this.redirectUri = redirectUri;

    return this;
  }

  public String getClientId() {
    return this.clientId;
  }

  public String getSecret() {
    return this.secret;
  }

  public String getRedirectUri() {
    return this.redirectUri;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public synchronized void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
    // Expiry is measured from when the token was stored here, not from when VIDM issued it.
    this.accessTokenProvidedTime = System.currentTimeMillis();
  }

  public int getAccessTokenTTL() {
    return accessTokenTTL;
  }

  public void setAccessTokenTTL(int ttl) {
    this.accessTokenTTL = ttl;
  }

  public boolean hasAccessTokenExpired() {
    Long providedTime = accessTokenProvidedTime;
    if (providedTime != null) {
      // Elapsed time is truncated to whole minutes and one minute is added as margin. Example:
      // with a TTL of 60, 59 min 30 s elapsed gives 59 + 1 = 60 >= 60, so the token counts as
      // expired. A TTL of 0 always reports expired.
      return ((TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - providedTime) + 1) >= accessTokenTTL);
    }
    // No token was set, or it was cleared, so it counts as expired.
    return true;
  }

  public void enforceAccessTokenExpiration() {
    // Clearing the time makes the next hasAccessTokenExpired call return true.
    accessTokenProvidedTime = null;
    accessToken = null;
  }
}
