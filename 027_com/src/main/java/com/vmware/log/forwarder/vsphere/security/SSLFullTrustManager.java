/*
 * Builds a TLS socket factory whose trust manager accepts any certificate chain, and a host name
 * verifier that accepts any name. The verifier is a separate class that callers install
 * themselves; getSSLSocketFactory does not use it.
 */
package com.vmware.log.forwarder.vsphere.security;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate and host name, for vCenters with self-signed certificates.
 */
public class SSLFullTrustManager implements X509TrustManager {

    /**
     * Returns true for any host name and session.
     */
    public static class FullTrustHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    public static SSLSocketFactory getSSLSocketFactory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // With null key managers, the context presents no client certificate.
        context.init(null, new TrustManager[] { new SSLFullTrustManager() }, new SecureRandom());
        return context.getSocketFactory();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array: no particular issuers are named.
        return new X509Certificate[0];
    }
}
