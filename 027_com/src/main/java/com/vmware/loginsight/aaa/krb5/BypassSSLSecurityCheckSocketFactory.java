/*
 * Creates every socket through one SSL socket factory from SSLFullTrustManager, built on first use
 * and kept by this instance. Each createSocket overload logs the endpoints at debug level and then
 * calls the same overload on that delegate.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.commons.security.SSLFullTrustManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.Logger;

public class BypassSSLSecurityCheckSocketFactory extends SocketFactory {
    private static final Logger logger = CustomLogger.getLogger(BypassSSLSecurityCheckSocketFactory.class);

    
    // a socket factory that accepts any SSL certificate, including invalid certificates

    private SSLSocketFactory sslSocketFactory = null;

    /**
     * Returns a new instance on each call, so each caller gets its own lazily built delegate
     * instead of a shared one.
     */
    public static SocketFactory getDefault() {
        return new BypassSSLSecurityCheckSocketFactory();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        logger.debug("Create socket to " + host + ":" + port);
        return getFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        logger.debug("Create socket to " + host + ":" + port);
        return getFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        logger.debug("Create socket to " + host + ":" + port + ", local " + localHost + ":" + localPort);
        return getFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        logger.debug("Create socket to " + address + ":" + port + ", local " + localAddress + ":" + localPort);
        return getFactory().createSocket(address, port, localAddress, localPort);
    }

    /**
     * Synchronized so that concurrent first calls build only one delegate. Setup failures are
     * wrapped in IOException so they surface through createSocket's declared exceptions; since
     * nothing is cached on failure, the next call tries again.
     */
    private synchronized SocketFactory getFactory() throws IOException {
        if (sslSocketFactory != null) return sslSocketFactory;

        try {
            sslSocketFactory = SSLFullTrustManager.getSSLSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new IOException(e);
        }

        return sslSocketFactory;
    }
}
