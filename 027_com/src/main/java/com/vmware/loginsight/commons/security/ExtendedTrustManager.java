/*
 * Checks client and server certificate chains against the platform's default PKIX trust manager,
 * which the constructor looks up and holds in one replaceable field. Each check logs the chain at
 * debug level before delegating. Server-side path-building or path-validation failures are turned
 * into CustomCertificateException holding the presented chain. The getter and setter let callers
 * read or swap the delegate after construction, and every later check and getAcceptedIssuers uses
 * whatever delegate is current.
 */
package com.vmware.loginsight.commons.security;

import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.lib.CustomLogger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.Logger;

public class ExtendedTrustManager implements X509TrustManager {

    public static final String SSL_ALGORITHM = "PKIX";

    private static final Logger logger = CustomLogger.getLogger(ExtendedTrustManager.class);

    /**
     * Shared by all checks. It is null when no X509TrustManager was found or after
     * setDefaultTrustManager(null), and checks then throw CertificateException.
     */
    private X509TrustManager defaultTrustManager = null;

    public ExtendedTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(SSL_ALGORITHM);
        trustManagerFactory.init((KeyStore)null);
        TrustManager tmArray[] = trustManagerFactory.getTrustManagers();
        for (TrustManager tm : tmArray) {
            if (tm instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) tm;
                return;
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A null chain throws NullPointerException in this loop before any delegate is consulted.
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
        }
        catch(CertificateException ex) {
            // A CertificateException raised because the delegate is missing carries no cause, so
            // it falls to the rethrow branch unchanged.
            if (ex.getCause() instanceof CertPathBuilderException ||
                ex.getCause() instanceof CertPathValidatorException) {
                CustomCertificateException exToThrow = new CustomCertificateException();
                exToThrow.setCertificatesToAccept(chain);
                throw exToThrow;
            } else {
                throw ex;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Unlike the Bouncy Castle variant, issuers come from the delegate, and null rather than
        // an empty array is returned when none is set.
        if (defaultTrustManager != null) {
            return defaultTrustManager.getAcceptedIssuers();
        }
        return null;
    }

    public X509TrustManager getDefaultTrustManager() {
        return defaultTrustManager;
    }

    /**
     * No null check is made, so passing null makes every later check throw CertificateException
     * and makes getAcceptedIssuers return null.
     */
    public void setDefaultTrustManager(X509TrustManager defaultTrustManager) {
        this.defaultTrustManager = defaultTrustManager;
    }
}
