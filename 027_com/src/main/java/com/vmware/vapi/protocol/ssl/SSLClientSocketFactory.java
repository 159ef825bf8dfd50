package com.vmware.vapi.protocol.ssl;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLClientSocketFactory {

    private final String hostName;
    private final String port;
    private final X509TrustManager trustManager;
    private SSLSocket sslSocket;

    /**
     * Constructor
     * 
     * @param hostName Host name
     * @param port Port
     * @param trustManager Trust Manager
     */
    public SSLClientSocketFactory(String hostName, String port,
                                  X509TrustManager trustManager) {
        super();

        this.hostName = hostName;
        this.port = port;
        this.trustManager = trustManager;
    }

    /**
     * Get SSL socket. The socket is created on the first call and the same
     * instance is returned afterwards.
     * Use this function to get socket to talk. 
     * 
     * @return initialized instance of SSLSocket, or <code>null</code> if it
     *         could not be created
     */
    public SSLSocket getSslSocket() {

        // The socket is created once and cached, so every later call returns the same instance and
        // never reconnects.
        if (this.sslSocket != null) {
            return this.sslSocket;
        }

        try {

            SSLContext sslCtx = null;
            sslCtx = SSLContext.getInstance("TLS");
            // Null key managers and random source fall back to the provider defaults; only the
            // checking of server certificates is replaced, by the given trust manager.
            sslCtx.init(null, new TrustManager[] {this.trustManager}, null);

            javax.net.ssl.SSLSocketFactory sslsocketfactory = sslCtx.getSocketFactory();
            // If any step fails, sslSocket stays null, so the next call tries again from the
            // start.
            this.sslSocket = (SSLSocket) sslsocketfactory.createSocket(this.hostName,
                                                                       Integer.parseInt(this.port));

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return this.sslSocket;

    }
}
