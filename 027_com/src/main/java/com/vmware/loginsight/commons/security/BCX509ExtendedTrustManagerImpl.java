/*
 * Validates peer certificate chains for TLS connections made through the Bouncy Castle JSSE
 * provider by delegating to the platform's default PKIX trust manager. The constructor looks that
 * manager up once and stores it, and every client and server check first logs each certificate at
 * debug level and then calls it. Server checks that fail while building or validating the
 * certification path are rethrown as CustomCertificateException carrying the presented chain.
 * Other failures pass through unchanged. The Socket and SSLEngine overloads required by
 * BCX509ExtendedTrustManager route to the plain two-argument checks.
 */
package com.vmware.loginsight.commons.security;

import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.jsse.BCX509ExtendedTrustManager;

/**
 * BCX509ExtendedTrustManagerImpl
 *
 * X509TrustManager with overriden methods for clients with bcJSSE security provider.
 *
 */
public class BCX509ExtendedTrustManagerImpl extends BCX509ExtendedTrustManager implements X509TrustManager {

    public static final String SSL_ALGORITHM = "PKIX";

    private static final Logger logger = CustomLogger.getLogger(ExtendedTrustManager.class);

    /**
     * Stays null when the factory offers no X509TrustManager, and each check then throws a
     * CertificateException instead of validating.
     */
    private X509TrustManager defaultTrustManager = null;

    public BCX509ExtendedTrustManagerImpl() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trusManagerFactory = TrustManagerFactory.getInstance(SSL_ALGORITHM);
        // A null KeyStore makes the factory use the JVM's default trust store, so trust follows
        // the installed CA certificates.
        trusManagerFactory.init((KeyStore) null);
        TrustManager tmArray[] = trusManagerFactory.getTrustManagers();
        for (TrustManager tm : tmArray) {
            if (tm instanceof X509TrustManager) {
                // Only the first X509TrustManager found is kept, and any later ones are ignored.
                defaultTrustManager = (X509TrustManager) tm;
                return;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // The socket is not consulted, so the result is exactly that of the two-argument check.
        this.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        this.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Logging runs before the null check, so a null chain fails here with
        // NullPointerException, while an empty chain is passed on to the delegate.
        for (int j = 0; j < chain.length; j++) {
            logger.debug("Client certificate information:");
            logger.debug("Subject DN:" + chain[j].getSubjectDN());
            logger.debug("Issuer DN:" + chain[j].getIssuerDN());
            logger.debug("Serial number:" + chain[j].getSerialNumber());
        }
        if (defaultTrustManager == null) {
            throw new CertificateException("No default X509TrustManager available");
        }
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        this.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        this.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        for (int j = 0; j < chain.length; j++) {
            logger.debug("Server certificate information:");
            logger.debug("Subject DN:" + chain[j].getSubjectDN());
            logger.debug("Issuer DN:" + chain[j].getIssuerDN());
            logger.debug("Serial number:" + chain[j].getSerialNumber());
        }
        try {
            if (defaultTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ex) {
            // Only path-building and path-validation causes are converted. The no-manager
            // exception above has no cause, so it is rethrown as is.
            if (ex.getCause() instanceof CertPathBuilderException ||
                    ex.getCause() instanceof CertPathValidatorException) {
                CustomCertificateException exToThrow = new CustomCertificateException();
                // The whole chain as presented by the peer is stored on the exception.
                exToThrow.setCertificatesToAccept(chain);
                throw exToThrow;
            } else {
                throw ex;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Always returns an empty array, so this manager supplies no accepted-issuer names,
        // although validation still uses the delegate's trusted certificates.
        return new X509Certificate[0];
    }
}
