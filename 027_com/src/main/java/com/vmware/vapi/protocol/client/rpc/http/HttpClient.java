package com.vmware.vapi.protocol.client.rpc.http;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.UserSession;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.client.msg.json.JsonApiProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.Pipe;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.log4j.Logger;

/**
 * HTTP Client implementation.
 */
public final class HttpClient implements ProtocolConnection {
    /**
     * Shared by all handlers, including the static nested handler classes.
     */
    private static Logger logger = Logger.getLogger(HttpClient.class);
    private UserSession     session;
    private ApiProvider     provider;
    private RpcHandler      requestHandler;
    private String          uri;
    private ExecutorService executor;
    private KeyStore        keystore;
    private boolean         isHttpsConnection = false;
    /**
     * The four pipe ends are connected crosswise in connectImpl. The provider writes to msgOutput
     * and the handler reads that data from rpcInput. The handler writes to rpcOutput and the
     * provider reads that data from msgInput.
     */
    private InputStream msgInput;
    private OutputStream msgOutput;
    private InputStream rpcInput;
    private OutputStream rpcOutput;

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String JSON_CONTENT = "application/json";

    /**
     * Frame of a request or response to be sent by the HTTP client
     */
    private static final class RpcFrame {
        /**
         * The payload only. Any length prefix is added or stripped while streaming.
         */
        private byte[] data;

        public RpcFrame(byte[] data) {
            this.data = data;
        }

        /**
         * Reads a frame from the provided {@link InputStream}
         * @param inp Input stream to read the data from
         * @param lengthKnown Whether the length of the data is to be expected in an
         *                    integer prefix.
         * @return A new {@link RpcFrame} constructed from the data on the input stream
         * @throws EOFException
         * @throws IOException
         * @throws IllegalArgumentException If the input stream provided is null
         */
        public static RpcFrame readFrom(InputStream inp, boolean lengthKnown)
            throws EOFException, IOException, IllegalArgumentException {
            if (null == inp) {
                throw new IllegalArgumentException("InputStream cannot be null");
            }
            DataInputStream dis = new DataInputStream(inp);
            byte[] data = null;
            // Length-prefixed form: a 4-byte big-endian int, then exactly that many bytes. A
            // 5-byte payload arrives as 9 bytes: 00 00 00 05 followed by the data. readInt and
            // readFully throw EOFException if the stream ends early.
            if (lengthKnown) {
                int len = dis.readInt();
                data = new byte[len];
                dis.readFully(data);
            } else {
                int bytesRead;
                byte[] chunkBuffer = new byte[4096];
                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4096);
                while ((bytesRead = inp.read(chunkBuffer, 0, chunkBuffer.length)) != - 1) {
                    byteOutputStream.write(chunkBuffer, 0, bytesRead);
                }
                logger.debug("Value of msgSize:" + byteOutputStream.size());
                data = byteOutputStream.toByteArray();
            }
            return new RpcFrame(data);
        }

        /**
         * Writes the data in the frame to the provided {@link OutputStream}
         * @param out {@link OutputStream} to which the data has to be written
         * @param includeLength Whether the message length has to be included as a prefix
         * @throws IOException
         * @throws IllegalArgumentException if output stream provided is null
         */
        public void writeTo(OutputStream out, boolean includeLength) throws IOException, IllegalArgumentException {
            if (null == out) {
                throw new IllegalArgumentException("OutputStream cannot be null");
            }
            DataOutputStream dos = new DataOutputStream(out);
            // This must match the lengthKnown flag used by the reader of the same stream.
            // Otherwise payload bytes are taken for a length, or the reverse.
            if (includeLength) {
                dos.writeInt(data.length);
            }
            dos.write(data);
            dos.flush();
        }

        /**
         * Returns the data in the Frame as byte array
         * @return byte array from the frame data
         * @throws IOException
         */
        public byte[] getEncoded() throws IOException {
            // Yields the payload without a length prefix, as a separate array.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeTo(baos, false);
            return baos.toByteArray();
        }
    }

    /**
     * Base HTTP handler. Forwards framed requests read from the input stream as
     * HTTP POSTs and writes the framed responses back until it is shut down.
     */
    private static abstract class RpcHandler implements Runnable {
        protected String           uri;
        protected InputStream      inp;
        protected OutputStream     out;
        /**
         * Volatile so that shutdown on another thread is seen by the loop.
         */
        protected volatile boolean keepOn;
        /**
         * Assigned only once run starts on the executor thread. shutdown interrupts that thread.
         */
        protected volatile Thread  myThread;

        public RpcHandler(String uri, InputStream inp, OutputStream out) throws IllegalArgumentException {
            if (null == uri) {
                throw new IllegalArgumentException("Uri cannot be null");
            }
            if (null == inp) {
                throw new IllegalArgumentException("Input stream cannot be null");
            }
            if (null == out) {
                throw new IllegalArgumentException("Output stream cannot be null");
            }
            this.uri = uri;
            this.inp = inp;
            this.out = out;
            keepOn = true;
        }

        /**
         * keepOn is checked only between requests. The interrupt is what breaks a read that is
         * blocked on the pipe.
         */
        public void shutdown() {
            keepOn = false;
            Thread thread = myThread;
            if (thread != null) {
                thread.interrupt();
            }
        }

        protected void httpPostHandler(DefaultHttpClient http) throws IllegalArgumentException {
            try {
                RpcFrame frame;
                HttpResponse response;
                if (null == http) {
                    throw new IllegalArgumentException("DefaultHttpClient cannot be null");
                }
                // Each pass handles one exchange in order: read one prefixed request, POST it,
                // then return the whole response body as one prefixed frame. Requests are
                // therefore never pipelined.
                while (keepOn) {
                    frame = RpcFrame.readFrom(inp, true);
                    HttpPost post = new HttpPost(uri);
                    post.setEntity(new ByteArrayEntity(frame.getEncoded()));
                    post.setHeader(CONTENT_TYPE, JSON_CONTENT);
                    logger.debug("Value of uri is:" + uri);
                    response = http.execute(post);
                    logResponse(response);
                    InputStream responseStream = response.getEntity().getContent();
                    // The response stream is closed even if reading fails, so the pooled
                    // connection is released before the next POST.
                    try {
                        frame = RpcFrame.readFrom(responseStream, false);
                    } finally {
                        responseStream.close();
                    }
                    frame.writeTo(out, true);
                }
            } catch (ClosedByInterruptException e) {
                logger.error("Recieved Interrupted exception. Shutting down");
            } catch (InterruptedIOException e) {
                logger.debug("Thread interupted.", e);
            } catch (EOFException e) {
                if (myThread.isInterrupted()) {
                    logger.debug("Hit EOF during shutdown");
                } else {
                    logger.error("Hit EOF", e);
                }
            } catch (IOException e) {
                if (myThread.isInterrupted()) {
                    logger.debug("Pipe broken during shutdown", e);
                } else {
                    logger.error("Pipe broken", e);
                }
            } catch (Exception e) {
                logger.error("Caught exception:", e);
            } finally {
                // Once the loop ends, the provider side sees closed pipes instead of waiting forever.
                closeHandlerStreams(inp, out);
            }
        }

        protected void logResponse(HttpResponse response) {
            Header contentType = response.getFirstHeader(CONTENT_TYPE);
            logger.info("Received response with content-type '" +
                        (contentType == null ? null : contentType.getValue()) + "'");
        }
    }

    /**
     * Implementation of HTTP client connection
     */
    private static final class HttpRpcHandler extends RpcHandler {
        public HttpRpcHandler(String uri, InputStream inp, OutputStream out) throws IllegalArgumentException {
            super(uri, inp, out);
        }

        @Override
        public void run() {
            // Set before anything else, so that shutdown can interrupt this thread.
            myThread = Thread.currentThread();
            // Setup the HTTP parameters
            BasicHttpParams params = new BasicHttpParams();
            params.setParameter("http.useragent", "vAPI http client");
            // Create the HTTP client
            DefaultHttpClient http = new DefaultHttpClient(params);
            httpPostHandler(http);
            // Runs after the loop ends for any reason, releasing the client's connections.
            http.getConnectionManager().shutdown();
        }
    }

    /**
     * Implementation of HTTPS client connection 
     */
    private static final class HttpsRpcHandler extends RpcHandler {
        private KeyStore keystore;
        /**
         * Resolved in the constructor and used as the port of the registered https scheme.
         */
        private int      port = - 1;
        public HttpsRpcHandler(String uri, InputStream inp, OutputStream out, KeyStore keystore)
            throws IllegalArgumentException {
            super(uri, inp, out);
            if (null == keystore) {
                throw new IllegalArgumentException("Keystore cannot be null");
            }
            if (null == inp) {
                throw new IllegalArgumentException("Input stream cannot be null");
            }
            if (null == out) {
                throw new IllegalArgumentException("Output stream cannot be null");
            }
            this.keystore = keystore;
            try {
                URL url = new URL(uri);
                port = url.getPort();
                // Fall back to the scheme's default port when none is given
                if (port == -1) {
                    port = url.getDefaultPort();
                }
                logger.debug("Value of port is:" + port);
            } catch (MalformedURLException e) {
                logger.error("Cannot parse port number from URL. URL:" + uri);
                // A URI that cannot be parsed rejects the handler before it is scheduled.
                throw new IllegalArgumentException("Malformed URL specified");
            }
        }

        @Override
        public void run() {
            DefaultHttpClient http;
            ClientConnectionManager connManager = null;
            myThread = Thread.currentThread();
            try {
                // Create the SSL context
                SSLContext sslCtx = SSLContext.getInstance("TLS");
                TrustManager trustManager = new HttpX509TrustManager(keystore);
                // Server certificates are checked against the given keystore only. The null key
                // managers mean no client certificate is offered, and the null random means the
                // default source is used.
                sslCtx.init(null, new TrustManager[] {trustManager}, null);
                // Create the socket factory with the created SSL context
                SSLSocketFactory socketFac = new SSLSocketFactory(sslCtx);
                // Verify that the server certificate matches the requested host name
                socketFac.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                // Register the socket factory to a new connection manager
                connManager = new DefaultHttpClient().getConnectionManager();
                SchemeRegistry schemeRegistry = connManager.getSchemeRegistry();
                // Specify the scheme that has to be handled with the registered socket factory
                schemeRegistry.register(new Scheme("https", socketFac, port));
            } catch (NoSuchAlgorithmException e) {
                logger.error("Exception while trying to set algorithm for SSL context", e);
                closeHandlerStreams(inp, out);
                return;
            } catch (KeyStoreException e) {
                logger.error("Exception while trying to setup TrustManager", e);
                closeHandlerStreams(inp, out);
                return;
            } catch (KeyManagementException e) {
                logger.error("Exception while trying to access KeyStore", e);
                closeHandlerStreams(inp, out);
                return;
            }
            // Setup the HTTP parameters
            BasicHttpParams params = new BasicHttpParams();
            params.setParameter("http.useragent", "vAPI http client");
            // Create the HTTP client 
            http = new DefaultHttpClient(connManager, params);
            httpPostHandler(http);
            http.getConnectionManager().shutdown();
        }
    }

    /**
     * HTTP client connection construction
     * @param args Service URI for the HTTP client.
     */
    public HttpClient(String args) {
        uri = args;
        // Each connect occupies one pool thread for as long as its handler loops.
        executor = Executors.newFixedThreadPool(10);
    }

    /**
     * HTTPS client connection construction
     * @param args Service URI for the HTTP client.
     * @param keystore Keystore to verify the server certificates
     * @throws IllegalArgumentException If the keystore provided is null
     */
    public HttpClient(String args, KeyStore keystore) {
        this(args);
        // Checked after this(args), so the executor already exists when this throws.
        if (null == keystore) {
            throw new IllegalArgumentException("Keystore cannot be null");
        }
        this.keystore = keystore;
        this.isHttpsConnection = true;
    }

    @Override
    public UserSession getSession() {
        return session;
    }

    @Override
    public void setSession(UserSession session) {
        this.session = session;
    }

    @Override
    public void connect() {
        try {
            connectImpl();
        } catch (Exception ex) {
            // Checked exceptions from setting up the pipes or the handler reach callers unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * The crosswise pipe pairing gives the provider and the handler one channel in each direction.
     * The handler is scheduled before the provider is created.
     */
    private void connectImpl() throws Exception {
        Pipe requestPipe = Pipe.open();
        Pipe responsePipe = Pipe.open();
        msgInput = Channels.newInputStream(responsePipe.source());
        msgOutput = Channels.newOutputStream(requestPipe.sink());
        rpcInput = Channels.newInputStream(requestPipe.source());
        rpcOutput = Channels.newOutputStream(responsePipe.sink());

        if (this.isHttpsConnection) {
            requestHandler = new HttpsRpcHandler(uri, rpcInput, rpcOutput, keystore);
        } else {
            requestHandler = new HttpRpcHandler(uri, rpcInput, rpcOutput);
        }
        executor.execute(requestHandler);
        provider = new JsonApiProvider(uri, msgInput, msgOutput);
    }

    @Override
    public void disconnect() {
        // executor.shutdown does not interrupt running tasks. The handler must therefore be
        // interrupted explicitly, or it stays blocked reading its pipe.
        requestHandler.shutdown();
        executor.shutdown();
        // Closing the pipes unblocks any side still reading or writing.
        closeStream(msgInput);
        closeStream(msgOutput);
        closeStream(rpcInput);
        closeStream(rpcOutput);
    }

    private static void closeHandlerStreams(InputStream inp, OutputStream out) {
        closeStream(inp);
        closeStream(out);
    }

    private static void closeStream(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException io) {
            logger.info("Error while closing stream: ", io);
        }
    }
    @Override
    public ApiProvider getApiProvider() {
        return provider;
    }

    @Override
    public ExecutionContext newContext() {
        // Every context gets a fresh random operation id. The session is attached only when one
        // has been set.
        String opId = UUID.randomUUID().toString();
        if (session != null) {
            return new ExecutionContext(opId, session);
        }
        return new ExecutionContext(opId);
    }
}
