// Stand-in for com.vmware.vapi.protocol.server.rpc.vmware.ProtoBufProtocolHandler, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.vmware;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ProtocolHandler;
import com.vmware.vapi.protocol.server.msg.protobuf.ProtoBufServerConnection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.log4j.Logger;

/**
 * The "vmware" RPC: protocol buffer requests over TCP (or TLS), each message preceded by its
 * length as a 4-byte integer; a connection carries any number of requests. The listen point is a
 * port, or host:port.
 */
public class ProtoBufProtocolHandler implements ProtocolHandler {
    private static final Logger logger = Logger.getLogger(ProtoBufProtocolHandler.class);
    private static final String PROVIDER_ID = "vmware";
    private static final int MAX_MESSAGE = 16 * 1024 * 1024;
    private static final long RESPONSE_TIMEOUT_SEC = 600;

    private final String host;
    private final int port;
    private final boolean ssl;
    private final String keystorePath;
    private final String storePass;
    private final ExecutorService connections = Executors.newCachedThreadPool();
    private volatile ServerSocket serverSocket;

    public ProtoBufProtocolHandler(String listenPoint, boolean ssl, String keystorePath, String storePass) {
        int colon = listenPoint.lastIndexOf(':');
        this.host = colon < 0 ? null : listenPoint.substring(0, colon);
        this.port = Integer.parseInt(listenPoint.substring(colon + 1).trim());
        this.ssl = ssl;
        this.keystorePath = keystorePath;
        this.storePass = storePass;
    }

    @Override
    public void start(final ApiProvider provider) {
        try {
            serverSocket = createServerSocket();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to listen on port " + port, e);
        }
        logger.info("Listening for protobuf requests on " + serverSocket.getLocalSocketAddress());
        Thread acceptor = new Thread("ProtoBufProtocolHandler-" + port) {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        connections.execute(() -> serve(socket, provider));
                    } catch (IOException e) {
                        if (!serverSocket.isClosed()) {
                            logger.error("Accept failed", e);
                        }
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private ServerSocket createServerSocket() throws Exception {
        InetAddress bindAddr = host == null || host.isEmpty() ? null : InetAddress.getByName(host);
        if (!ssl) {
            return new ServerSocket(port, 50, bindAddr);
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        char[] password = storePass == null ? new char[0] : storePass.toCharArray();
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory().createServerSocket(port, 50, bindAddr);
    }

    private void serve(Socket socket, ApiProvider provider) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int size;
                try {
                    size = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                if (size < 0 || size > MAX_MESSAGE) {
                    logger.error("Request of size " + size + " refused");
                    return;
                }
                byte[] request = new byte[size];
                in.readFully(request);
                final CountDownLatch sent = new CountDownLatch(1);
                ByteArrayOutputStream response = new ByteArrayOutputStream() {
                    @Override
                    public void close() {
                        sent.countDown();
                    }
                };
                new ProtoBufServerConnection(new ByteArrayInputStream(request), response, provider, PROVIDER_ID)
                        .processRequest();
                if (!sent.await(RESPONSE_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                    logger.error("No response to a request within " + RESPONSE_TIMEOUT_SEC + "s");
                    return;
                }
                out.writeInt(response.size());
                response.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            logger.debug("Connection closed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            logger.debug("Close failed", e);
        }
        connections.shutdownNow();
    }
}
