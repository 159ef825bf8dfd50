/*
 * Opens a plain or TLS socket to a host and port and hands its streams to a protocol-buffer API
 * provider. connect creates the socket once and keeps it. I/O failures while connecting are logged
 * and leave the connection unconnected instead of being thrown. getApiProvider calls connect
 * itself, so callers need not connect first. disconnect closes the socket and clears the streams
 * so a later connect can reopen it. A session set through setSession is attached to each new
 * execution context.
 */
package com.vmware.vapi.protocol.client.rpc.vmware;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.client.msg.protobuf.ProtoBufApiProvider;
import com.vmware.vapi.protocol.ssl.SSLClientSocketFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link ProtocolConnection} for Protocol Buffer.
 */
public class ProtoBufConnection implements ProtocolConnection {
    static Logger logger = Logger.getLogger(ProtoBufConnection.class);

    private String                   hostname;
    private String                   uri;
    private int                      port;
    private Socket                   sock;
    private InputStream              in;
    private OutputStream             out;
    private ApiProvider              apiProvider;
    private UserSession              session;
    private boolean sslEnabled;

    /**
     * ProtoBufConnection construction by specifying the hostname and port to connect to
     * 
     * @param hostname Name of host to connect to
     * @param port Port number to use to connect.
     * @param sslEnabled Whether SSL has to be enabled for the connection or not.
     */
    public ProtoBufConnection(String hostname, int port, boolean sslEnabled) {
        this.hostname = hostname;
        this.port = port;
        this.sslEnabled = sslEnabled;
        // The uri is built once from host and port and passed to every provider; for example, host
        // "h" and port 9090 give "pbuf:h:9090".
        uri = "pbuf:" + hostname + ":" + port;
    }

    @Override
    public void connect() {
        // A socket is only created when none is held, so repeated calls reuse the open connection.
        if (sock == null) {
            try {
                if (sslEnabled) {
                    // The TLS socket checks the server against the platform's default trusted
                    // certificates, obtained from defaultTrustManager.
                    SSLClientSocketFactory sslClient = new SSLClientSocketFactory(this.hostname, Integer.toString(this.port),
                                                                                  defaultTrustManager());
                    this.sock = sslClient.getSslSocket();
                } else {
                    this.sock = new Socket(this.hostname, this.port);
                }
                this.out = this.sock.getOutputStream();
                this.in = this.sock.getInputStream();
            } catch (ConnectException e) {
                // ConnectException is a subclass of IOException, so it has to be caught first.
                // Both paths call disconnect, which leaves sock null, so getApiProvider then
                // returns null.
                logger.error("Connection refused");
                disconnect();
            } catch (IOException e) {
                logger.error("Connect failed", e);
                disconnect();
            }
        }
    }

    /**
     * Initializing the factory with a null KeyStore makes it use the JVM's default trusted
     * certificates, and the first X509TrustManager found is returned. If none exists or setup
     * fails, an IOException is raised, which connect handles like any other connect failure.
     */
    private static X509TrustManager defaultTrustManager() throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to initialize trust manager", e);
        }
        throw new IOException("No X509 trust manager available");
    }

    @Override
    public void disconnect() {
        // Does nothing when no socket is held. Otherwise the fields are cleared even if close
        // fails, so the next connect starts fresh.
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
                logger.error("Unable to close server socket", e);
            }
            sock = null;
            in = null;
            out = null;
        }
    }

    @Override
    public ApiProvider getApiProvider() {
        /*
         * Attempt to connect if the connection is not connected
         */
        connect();
        /*
         * If the connection is still down after that, return null.
         */
        if (sock != null) {
            // A new provider is created on each call and replaces the stored one, but every
            // provider reads and writes the same socket streams.
            apiProvider = new ProtoBufApiProvider(uri, in, out);
            return apiProvider;
        }
        return null;
    }

    @Override
    public ExecutionContext newContext() {
        // Each context gets a random UUID as its operation id, and the session is included only
        // when one has been set.
        String opId = UUID.randomUUID().toString();
        if (session != null) {
            return new ExecutionContext(opId, session);
        }
        return new ExecutionContext(opId);
    }

    @Override
    public UserSession getSession() {
        return this.session;
    }

    @Override
    public void setSession(UserSession sess) {
        this.session = sess;
    }
}
