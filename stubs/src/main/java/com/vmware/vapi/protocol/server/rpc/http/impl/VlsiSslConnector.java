// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.VlsiSslConnector, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

/** The settings of an HTTPS connector. */
public interface VlsiSslConnector {
    void setKeystoreType(String keystoreType);

    void setKeystore(String keystore);

    void setPassword(String password);

    void setKeyPassword(String keyPassword);

    void setTruststore(String truststore);

    void setTrustPassword(String trustPassword);

    void setNeedClientAuth(boolean needClientAuth);

    void setWantClientAuth(boolean wantClientAuth);

    void setExcludeCipherSuites(String[] cipherSuites);
}
