/*
 * An enum singleton holding the SuiteTokenConfiguration used to verify VIDM access tokens.
 * initInstance rebuilds it with public-key and revocation-check URLs derived from the given host
 * and port.
 */
package com.vmware.loginsight.aaa.vidm;

import com.vmware.horizon.common.api.token.SuiteTokenConfiguration;
import com.vmware.loginsight.commons.NetUtils;

import java.net.MalformedURLException;

public enum SuiteTokenConfig {
  INSTANCE;

  private SuiteTokenConfiguration config = new SuiteTokenConfiguration();
  /**
   * Passed unchanged to setTtl on each rebuild.
   */
  private static final int TOKEN_VERIFICATION_TTL = 1;

  public synchronized void initInstance(String hostname, int port) throws MalformedURLException {
    // A fresh object replaces the old one, so settings from an earlier call do not carry over.
    config = new SuiteTokenConfiguration();
    // Certificate checking stays on: not all SSL certificates are trusted.
    config.setTrustAllSslCerts(false);
    config.setPublicKeyUrl(getAccesTokenValidationUrl(hostname, port));
    config.setRevokeCheckUrl(getAccessTokenRevocationCheckUrl(hostname, port));
    config.setTtl(TOKEN_VERIFICATION_TTL);
  }

  public synchronized SuiteTokenConfig getInstance() {
    return this;
  }

  /**
   * Both URLs share the token endpoint and differ only in the attribute query; a malformed host or
   * port surfaces as MalformedURLException.
   */
  private static String getAccesTokenValidationUrl(String hostname, int port) throws MalformedURLException {
    return NetUtils.httpsURL(hostname, port, "SAAS/API/1.0/REST/auth/token?attribute=publicKey");
  }

  private static String getAccessTokenRevocationCheckUrl(String hostname, int port) throws MalformedURLException {
    return NetUtils.httpsURL(hostname, port, "SAAS/API/1.0/REST/auth/token?attribute=isRevoked");
  }
}
