/*
 * Creates SSL sockets for the Kerberos code by handing each createSocket call to an
 * SSLSocketFactory obtained from UrlConnectionManager. getDefault returns a new instance on each
 * call. Each instance fetches that factory on its first socket request and then reuses it. All
 * four createSocket overloads log the target at debug level and then delegate.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.Logger;

/**
 * Supports the kerberos auth subsystem to create SSL sockets.
 */
public class TruststoreSSLSecurityCheckSocketFactory extends SocketFactory {
    private static final Logger logger = CustomLogger.getLogger(TruststoreSSLSecurityCheckSocketFactory.class);

    /**
     * Null until getFactory first succeeds; it is read and set only inside the synchronized
     * getFactory.
     */
    private SSLSocketFactory sslSocketFactory = null;

    public static SocketFactory getDefault() {
        return new TruststoreSSLSecurityCheckSocketFactory();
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
    public Socket createSocket(String host, int port,
            InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        logger.debug("Create socket to " + host + ":" + port + ", local " + localHost + ":" + localPort);
        return getFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort)
            throws IOException {
        logger.debug("Create socket to " + address + ":" + port + ", local " + localAddress + ":" + localPort);
        return getFactory().createSocket(address, port, localAddress, localPort);
    }


    /**
     * Synchronized so that concurrent first calls fetch the factory only once. A
     * GeneralSecurityException is wrapped in IOException because the createSocket signatures allow
     * no other checked type. On failure the field stays null and the next call tries again.
     */
    private synchronized SocketFactory getFactory() throws IOException {
        if (null != sslSocketFactory) {
            return sslSocketFactory;
        }

        try {
            sslSocketFactory = UrlConnectionManager.getSocketFactory(true);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        return sslSocketFactory;
    }
}
