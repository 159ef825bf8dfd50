// Stand-in for the vCenter single sign-on client (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

/** Where the token service is and which certificates it is trusted by. */
public final class SecurityTokenServiceConfig {
    private final ConnectionConfig connectionConfig;
    private final X509Certificate[] signingCertificates;
    private final ExecutorService executor;

    public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] signingCertificates,
            ExecutorService executor) {
        this.connectionConfig = connectionConfig;
        this.signingCertificates = signingCertificates;
        this.executor = executor;
    }

    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public X509Certificate[] getSigningCertificates() {
        return signingCertificates;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public static final class ConnectionConfig {
        private final URL url;
        private final X509Certificate[] trustedRootCertificates;
        private final String sslProtocol;

        public ConnectionConfig(URL url, X509Certificate[] trustedRootCertificates, String sslProtocol) {
            this.url = url;
            this.trustedRootCertificates = trustedRootCertificates;
            this.sslProtocol = sslProtocol;
        }

        public URL getUrl() {
            return url;
        }

        public X509Certificate[] getTrustedRootCertificates() {
            return trustedRootCertificates;
        }

        public String getSslProtocol() {
            return sslProtocol;
        }
    }
}
