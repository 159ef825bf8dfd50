package com.vmware.loginsight.commons.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The FIPS mode form of {@link SSLFullTrustManager}: a socket factory of the BCJSSE provider
 * whose connections accept any server certificate.
 */
public class BCX509ExtendedSSLFullTrustManagerImpl {

    private static final String PROVIDER = "BCJSSE";

    public static SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS", PROVIDER);
        context.init(new KeyManager[] {}, new TrustManager[] {new SSLFullTrustManager()}, new SecureRandom());
        return context.getSocketFactory();
    }
}
