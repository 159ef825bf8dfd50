// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.HttpsEndpoint, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

/** An HTTPS endpoint: an HTTP endpoint with its key store (set from a Spring context); no client certificates. */
public class HttpsEndpoint extends HttpEndpoint {
    private String keyStorePath;
    private String keyStorePassword;
    private String keyPassword;

    @Override
    public Protocol getProtocol() {
        return Protocol.HTTPS;
    }

    public String getKeyStoreType() {
        return null;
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
        return null;
    }

    public String getTrustStorePassword() {
        return null;
    }

    public boolean getNeedClientAuth() {
        return false;
    }

    public boolean getWantClientAuth() {
        return false;
    }
}
