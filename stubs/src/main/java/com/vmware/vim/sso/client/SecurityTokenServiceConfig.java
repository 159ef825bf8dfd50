// Stand-in for com.vmware.vim.sso.client.SecurityTokenServiceConfig, part of the single sign-on client in com.vmware.vim.sso (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

/**
 * Where the token service is and which certificates it is trusted by. The stand-in token service
 * runs in this process, so it reads none of these.
 */
public final class SecurityTokenServiceConfig {
    public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] signingCertificates,
            ExecutorService executor) {
    }

    public static final class ConnectionConfig {
        public ConnectionConfig(URL url, X509Certificate[] trustedRootCertificates, String sslProtocol) {
        }
    }
}
