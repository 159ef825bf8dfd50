// Stand-in for the vAPI runtime's HTTP server support (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

/** An HTTPS endpoint: an HTTP endpoint with its key store and trust store. */
public class HttpsEndpoint extends HttpEndpoint {
    private String keyStoreType;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyPassword;
    private String trustStorePath;
    private String trustStorePassword;
    private boolean needClientAuth;
    private boolean wantClientAuth;

    @Override
    public Protocol getProtocol() {
        return Protocol.HTTPS;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    public void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }

    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    public void setWantClientAuth(boolean wantClientAuth) {
        this.wantClientAuth = wantClientAuth;
    }
}
