/*
 * Stand-in for the suite token library's SuiteTokenConfiguration: where the identity server
 * publishes its token key and revocation check, and how long a verification is trusted. The
 * configuration whose key URL was set last is the one SuiteToken verifies against.
 */
package com.vmware.horizon.common.api.token;

public class SuiteTokenConfiguration {
    private static volatile SuiteTokenConfiguration current;

    private boolean trustAllSslCerts;
    private String publicKeyUrl;
    private String revokeCheckUrl;
    private int ttl;

    public void setTrustAllSslCerts(boolean trustAllSslCerts) {
        this.trustAllSslCerts = trustAllSslCerts;
    }

    public void setPublicKeyUrl(String publicKeyUrl) {
        this.publicKeyUrl = publicKeyUrl;
        current = this;
    }

    static SuiteTokenConfiguration current() {
        return current;
    }

    String getPublicKeyUrl() {
        return publicKeyUrl;
    }

    public void setRevokeCheckUrl(String revokeCheckUrl) {
        this.revokeCheckUrl = revokeCheckUrl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
}
