/*
 * Builds HTTPS sockets and HTTP(S) connections, checks whether remote TLS and SMTP STARTTLS
 * endpoints present certificates the local trust store accepts, and sends simple GET/POST/DELETE
 * requests. Two SSL socket factories are cached in static fields: one backed by a trust manager
 * chosen by FIPS mode, the other trusting every certificate. Certificate rejections are detected
 * when a handshake exception's cause is a CustomCertificateException, and that exception is
 * rethrown to callers. The HTTP path opens a connection, configures its factory, writes the body,
 * reads the reply and, if a certificate is rejected, rebuilds the verifying factory and retries
 * once.
 */
package com.vmware.loginsight.commons.security;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.Proxy;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.exceptions.FetchingCertificateException;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.tls.TlsFatalAlert;

/**
 * Stateless helper holding only static members; its shared state is the two cached socket
 * factories, which any call may replace.
 */
public class UrlConnectionManager {
    public static final String HEADER_CONNECTION                        = "Connection";
    public static final String HEADER_ACCEPT                            = "Accept";
    public static final String HEADER_CONTENT_TYPE                      = "Content-Type";
    public static final String HEADER_CHARSET                           = "charset";
    public static final String HEADER_CONTENT_ENCODING                  = "Content-Encoding";
    public static final String HEADER_AUTHORIZATION                     = "Authorization";

    public static final String HEADER_VALUE_JSON_UTF_8                  = "application/json; charset=utf-8";
    public static final String HEADER_VALUE_JSON                        = "application/json";
    public static final String HEADER_VALUE_UTF8                        = "utf-8";
    public static final String HEADER_VALUE_KEEP_ALIVE                  = "keep-alive";

    public static final String HEADER_VALUE_GZIP                        = "gzip";

    public static final String CONTENT_TYPE_JSON                        = "application/json";

    /**
     * Milliseconds, used as the connect timeout for sockets and for connections built by
     * createConnection.
     */
    public static final Integer DEFAULT_TIMEOUT = 5000;

    /**
     * Passed to KeyStore.load only in FIPS mode; otherwise the store is loaded with a null
     * password.
     */
    public static final String DEFAULT_TRUSTSTORE_PASSWORD = "changeit";

    private static final Logger logger = CustomLogger.getLogger(UrlConnectionManager.class);

    /**
     * Verifying factory; rebuilt by initSocketFactory whenever getSocketFactory is asked to
     * reinit, which every call in this class does.
     */
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Built once on first use by getSocketFactoryFullTrusted and never reset here.
     */
    private static SSLSocketFactory sslSocketFactoryFullTrusted;

    /**
     * Changes the JVM-wide default, so every HttpsURLConnection created afterwards without its own
     * factory accepts any certificate.
     */
    public static void disableDefaultCertificateVerifier() throws NoSuchAlgorithmException, KeyManagementException {
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLFullTrustManager.getSSLSocketFactory());
    }

    /**
     * Also JVM-wide: later HttpsURLConnections without their own verifier accept any host name.
     */
    public static void disableDefaultHostnameVerifier() {
        HttpsURLConnection.setDefaultHostnameVerifier(new FullTrustHostnameVerifier());
    }

    /**
     * Only the default socket factory is replaced with a freshly built verifying one; the default
     * hostname verifier is left as it is.
     */
    public static void enableDefaultCertificateVerifier() throws GeneralSecurityException {
        HttpsURLConnection.setDefaultSSLSocketFactory(getSocketFactory(true));
    }

    public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    public static final String END_CERT = "-----END CERTIFICATE-----";

    /**
     * On success the returned socket is connected and has finished its handshake; a rejected
     * certificate is rethrown as CustomCertificateException, while other failures are logged.
     */
    public static SSLSocket createSslConnection(String hostname, int port, boolean verifySSLCertificate) throws CustomCertificateException {
        SSLSocket socket = null;
        // Tracks whether the finally block should close the socket, so a successful socket is
        // handed back open.
        boolean success = true;
        try {
            // With verification off, the full-trust factory is used, so no certificate can be
            // rejected and only network or protocol errors remain.
            SSLSocketFactory sslFactory = verifySSLCertificate ? getSocketFactory(true) : SSLFullTrustManager.getSSLSocketFactory();
            socket = (SSLSocket) sslFactory.createSocket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(hostname), port), DEFAULT_TIMEOUT);
            socket.startHandshake();
        } catch (SSLHandshakeException| TlsFatalAlert e) {
            success = false;
            // The trust manager's rejection arrives wrapped as the cause; unwrapping it gives
            // callers the certificate exception instead of a generic handshake error.
            if (e.getCause() instanceof CustomCertificateException) {
                logger.info("Found not trusted SSL certificate for " + hostname + ":" + port);
                throw (CustomCertificateException)e.getCause();
            }
            logger.debug("Cannot get untrusted certificates during handshake for  " + hostname + ":" + port, e);
        } catch (Exception e) {
            success = false;
            logger.debug("Cannot establish SSL connection to host. " + hostname + ":" + port, e);
        } finally {
            // Socket stays null if the factory or socket creation failed, in which case there is
            // nothing to close.
            if (!success && socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.warn("Failed to close socket. " + hostname + ":" + port, e);
                }
            }
        }
        return socket;
    }

    /**
     * Uses DEFAULT_TIMEOUT, i.e. 5000 ms.
     */
    public static void checkHostReachable(String hostname, int port) throws IOException {
        checkHostReachable(hostname, port, DEFAULT_TIMEOUT);
    }

    /**
     * Only a TCP connect is done, with no handshake; a refused or timed-out connect propagates as
     * IOException, while a failure to build the socket factory is only logged and the method
     * returns normally.
     */
    public static void checkHostReachable(String hostname, int port, int timeout) throws IOException {
        SSLSocket socket = null;
        try {
            socket = (SSLSocket) getSocketFactory(true).createSocket();
            // The unresolved host name is given to InetSocketAddress, which resolves it at
            // construction.
            socket.connect(new InetSocketAddress(hostname, port), timeout);
        } catch (GeneralSecurityException e) {
            logger.debug("Cannot establish connection to host. " + hostname + ":" + port, e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.warn("Failed to close socket. " + hostname + ":" + port, e);
                }
            }
        }
    }

    /**
     * Runs a full handshake and always closes the socket; any exception, including certificate
     * rejection wrapped in a handshake exception, propagates to the caller.
     */
    private static void performSslHandshake(String hostname, int port, SSLSocketFactory socketFactory) throws Exception{
        SSLSocket socket = null;
        try {
            socket = (SSLSocket) socketFactory.createSocket();
            socket.connect(new InetSocketAddress(hostname, port), DEFAULT_TIMEOUT);
            socket.startHandshake();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    logger.warn("Failed to close socket. " + hostname + ":" + port, e);
                }
            }
        }
    }

    /**
     * Obtains the server's certificate chain over SMTP STARTTLS by running the openssl client in a
     * shell and parsing its PEM output.
     */
    private static X509Certificate[] fetchCertificateChain(String hostname, int port)
            throws FetchingCertificateException {
        try {
            // Quote the host name so the shell cannot interpret it
            String quotedHostname = "'" + String.valueOf(hostname).replace("'", "'\\''") + "'";
            // The sed range prints every line from each BEGIN marker through the next END marker,
            // so only the PEM blocks from -showcerts reach the parser; the quoting above turns a
            // host like a'b into 'a'\''b', closing, escaping and reopening the quote.
            String opensslGetCertificateCmd = String.format("echo -n | openssl s_client -showcerts -connect %s:%d -starttls smtp -crlf | sed -ne '/%s/,/%s/p'",
                    quotedHostname, port, BEGIN_CERT, END_CERT);
            String certificateStr = ProcessExecutor.executeCommand(
                    MaskedCommand.fromList("/bin/bash", "-c", opensslGetCertificateCmd), DEFAULT_TIMEOUT);
            // Output without any BEGIN marker means openssl produced no certificate, e.g. when the
            // connection or STARTTLS failed.
            if (StringUtils.empty(certificateStr) || !certificateStr.contains(BEGIN_CERT)) {
                logger.error("Error fetching certificate");
                throw new FetchingCertificateException();
            }
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Removing BEGIN markers and splitting on END leaves one base64 body per certificate;
            // trimming and dropping empty pieces discards the text after the last END.
            X509Certificate[] chain = Arrays.stream(certificateStr.replaceAll(BEGIN_CERT, "")
                    .split(END_CERT))
                    .map(e -> e.trim())
                    .filter(e -> !e.isEmpty())
                    .map(cert -> {
                        // The MIME decoder is used because it skips the line breaks inside a PEM
                        // body, which the basic decoder would reject.
                        final ByteArrayInputStream certificateBytes = new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert));
                        try {
                            return (X509Certificate) cf.generateCertificate(certificateBytes);
                        } catch (CertificateException e) {
                           // Lambdas cannot throw checked exceptions; the RuntimeException is
                           // caught by the outer handler and reported as
                           // FetchingCertificateException.
                           throw new RuntimeException();
                        }
                    })
                    .toArray(X509Certificate[]::new);
            return  chain;
        } catch (Exception e) {
            logger.error("Error fetching certificate", e);
            throw new FetchingCertificateException();
        }
    }

    /**
     * Verifies the SMTP server's chain against the same trust manager the socket factory uses,
     * throwing CustomCertificateException carrying the chain if it is not trusted.
     */
    public static void checkSmtpTlsCertificate(String hostname, int port)
            throws CustomCertificateException, FetchingCertificateException {
        X509TrustManager trustManager = makeTrustManager();
        // When no trust manager could be built the check is skipped and the method returns
        // normally.
        if (trustManager == null) {
            return ;
        }
        X509Certificate[] chain = fetchCertificateChain(hostname, port);

        // The auth type depends on the negotiated cipher suite, which is unknown here, so each
        // plausible type is tried in turn.
        final String[] authTypes = new String[]{"ECDHE_RSA", "ECDHE_ECDSA", "RSA"};

        CertificateException exception = null;
        // The first type that passes clears the exception and stops; the chain is rejected only if
        // all three types throw.
        for (String authType : authTypes) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                exception = null;
                break;
            } catch (CertificateException e) {
                exception = e;
            }
        }
        // The thrown exception holds the fetched chain, not the CertificateException cause.
        if (exception != null) {
            throw new CustomCertificateException(chain);
        }
    }


    /**
     * Returns true after a successful verifying handshake, false on any other failure, and throws
     * when the cause is a certificate rejection.
     */
    public static boolean checkSslCertificate(String hostname, int port) throws CustomCertificateException {
        try {
            performSslHandshake(hostname, port, getSocketFactory(true));
            return true;
        } catch (SSLHandshakeException| TlsFatalAlert e) {
            if (e.getCause() instanceof CustomCertificateException) {
                logger.info("Found not trusted SSL certificate for " + hostname + ":" + port);
                throw (CustomCertificateException)e.getCause();
            }
            logger.debug("Cannot get untrusted certificates during handshake for  " + hostname + ":" + port, e);
            return false;
        } catch (Exception e) {
            logger.debug("Cannot establish SSL connection to host. " + hostname + ":" + port, e);
            return false;
        }
    }

    public enum RequestType {
        GET,
        POST,
        DELETE
    }

    /**
     * Plain result holder; fields are filled by doHttpRequestJob and stay at their defaults when
     * the request fails before a reply.
     */
    public static class HTTPResponse {
        /**
         * -1 means no status was received, so isOk and isCreated are both false.
         */
        public int responseCode = -1;
        public String responseString;
        public Map<String, List<String>> headerFields;

        public boolean isOk() {
            return responseCode == HttpURLConnection.HTTP_OK;
        }

        public boolean isNotOk() {
            return !isOk();
        }

        public boolean isCreated() {
            return responseCode == HttpURLConnection.HTTP_CREATED;
        }
    }

    /**
     * A security failure while building the connection or retrying yields an empty HTTPResponse
     * with code -1 instead of an exception.
     */
    public static HTTPResponse doHttpRequest(String urlString, RequestType type, String postBody, Map<String, String> headers, boolean verifySSLCertificate)
            throws CustomCertificateException {
        HTTPResponse response;
        try {
            response = doHttpRequestJob(urlString, type, postBody, headers, verifySSLCertificate, true);
        } catch (CustomCertificateException ex) {
            throw ex;
        } catch (GeneralSecurityException ex) {
            // CustomCertificateException is itself a GeneralSecurityException subtype here, so it
            // is caught first and rethrown before this branch can swallow it.
            response = new HTTPResponse();
        }
        return response;
    }

    public static HTTPResponse doHttpRequest(String urlString, RequestType type, String postBody, Map<String, String> headers)
            throws CustomCertificateException {
        return doHttpRequest(urlString, type, postBody, headers, true);
    }

    /**
     * Perform the request and return code and response.
     * If tryReinit is passed then if we catch SSL certificate failure, we will try to reinit the socket factory and re-send the request once.
     *
     * @param urlString the URL to request.
     * @param type      the request type.
     * @param postBody  the body for POST request.
     * @param headers   the header for request, can be null.
     * @param verifySSLCertificate whether the server certificate is verified.
     * @param tryReinit whether we should try reinit on certificate failure.
     * @return the result for this request.
     * @throws CustomCertificateException if we failed due to SSL certificate.
     */
    private static HTTPResponse doHttpRequestJob(String urlString, RequestType type, String postBody, Map<String, String> headers, boolean verifySSLCertificate,
            boolean tryReinit)
            throws GeneralSecurityException {
        // Start time for the duration logged at the end, which covers failed requests too.
        long startTime = System.currentTimeMillis();
        HTTPResponse httpResponse = new HTTPResponse();
        try {
            URL url = new URL(urlString);
            logger.info("Sending '" + type.name() + "' request to URL : " + url);
            HttpURLConnection con = createConnection(url, verifySSLCertificate);

            // add request header
            con.setRequestMethod(type.name());
            // A null header map is allowed and sends no extra headers.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    con.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Only POST sends a body; a body given with GET or DELETE is ignored.
            if (type == RequestType.POST) {
                // Send post request
                con.setUseCaches(false);
                con.setDoInput(true);
                con.setDoOutput(true);

                // A null body is sent as an empty body, and the empty string is also what a retry
                // passes on.
                if (postBody == null) {
                    postBody = "";
                }
                // Writing to the output stream starts the request, so headers must be set before
                // this point.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(postBody.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
            }

            // getResponseCode triggers the request for GET and DELETE; the second call below
            // reuses the stored code.
            httpResponse.responseCode = con.getResponseCode();
            httpResponse.headerFields = con.getHeaderFields();

            // Get the response by reading the input stream.
            InputStream inputStream = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            // Status 400 and above is read from the error stream, which may be null and then gives
            // an empty string.
            httpResponse.responseString = convertStreamToString(inputStream);
        } catch (SSLHandshakeException| TlsFatalAlert e) {
            // Only certificate rejections are retried; other handshake failures are logged and
            // return the partial response.
            if (e.getCause() instanceof CustomCertificateException) {
                logger.warn("Sending '" + type.name() + "' request to URL : " + urlString + ". Certificate is not trusted", e);
                // The factory is rebuilt so the trust store is reloaded, and the retry passes
                // false so at most two attempts are made.
                if (tryReinit) {
                    initSocketFactory();
                    // The retry's own outcome, including its timing log, is returned; this
                    // attempt's log lines below are skipped.
                    return doHttpRequestJob(urlString, type, postBody, headers, verifySSLCertificate, false);
                }
                throw (CustomCertificateException)e.getCause();
            }

            logger.error("Sending '" + type.name() + "' request to URL : " + urlString + " failed", e);
        } catch (Exception e) {
            logger.error("Sending '" + type.name() + "' request to URL : " + urlString + " failed", e);
        }

        // Logged for failures too, showing -1 when no status arrived.
        logger.info("Response Code : " + httpResponse.responseCode);

        logTimeFrom(startTime, "Processed " + type.name() + " request to " + urlString + " in ");

        return httpResponse;
    }

    @SuppressWarnings("resource")
    private static String convertStreamToString(InputStream is) {

        if (is != null) {
            // The \A delimiter matches only the start of input, so the first token is the whole
            // stream, decoded with the platform default charset.
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } else {
            return "";
        }
    }

    /**
     * Returns null if opening the connection throws IOException, which the caller then hits as an
     * exception caught in its general handler.
     */
    private static HttpURLConnection createConnection(URL url, boolean verifySSLCertificate) throws GeneralSecurityException {
        HttpURLConnection result = null;
        try {
            result = (HttpURLConnection)url.openConnection();
            result.setConnectTimeout(DEFAULT_TIMEOUT);
            // Plain HTTP URLs get no TLS settings; only HTTPS connections receive a factory.
            if (result instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) result;
                if (verifySSLCertificate) {
                    httpsConn.setSSLSocketFactory(getSocketFactory(true));
                } else {
                    // Non-verifying mode replaces both the certificate check and the host name
                    // check on this connection only.
                    httpsConn.setHostnameVerifier(new FullTrustHostnameVerifier());
                    httpsConn.setSSLSocketFactory(SSLFullTrustManager.getSSLSocketFactory());
                }
            }
        } catch (IOException e) {
            logger.error("Failed to create " + url.getProtocol().toUpperCase() + " connection.", e);
        }
        return result;
    }

    /**
     * Builds the factory when none exists or when reinit is true; with true a new SSLContext and
     * trust manager are created on each call.
     */
    public static final SSLSocketFactory getSocketFactory(boolean reinit) throws GeneralSecurityException {
        if (sslSocketFactory == null || reinit) {
            initSocketFactory();
        }
        return sslSocketFactory;
    }

    /**
     * Lazily built once, choosing the FIPS or default full-trust implementation at first use.
     */
    public static final SSLSocketFactory getSocketFactoryFullTrusted() throws GeneralSecurityException {
        if (sslSocketFactoryFullTrusted == null) {
            initSocketFactoryFullTrusted();
        }
        return sslSocketFactoryFullTrusted;
    }

    /**
     * Prefers the javax.net.ssl.trustStore property when it names a real file, then the JSSE path
     * under java.home, then the FIPS path; the last candidate is returned even if it does not
     * exist.
     */
    public static File getCACertificatesFile() {
        File caCertsFile = null;
        /* Try java props then try java installed root certificates. */
        String sslCACertsPath = System.getProperty("javax.net.ssl.trustStore");
        if (sslCACertsPath != null) {
            caCertsFile = new File(sslCACertsPath);
        }
        // caCertsFile is non-null whenever sslCACertsPath is, so the second test is only reached
        // with a set file.
        if (sslCACertsPath == null || !caCertsFile.isFile()) {
            String javaHome = System.getProperty("java.home");
            sslCACertsPath = FileUtils.join(javaHome, IInstallationNames.SSL_TRUSTED_CERTIFICATES_JSSE_PATH);
            caCertsFile = new File(sslCACertsPath);

            if (!caCertsFile.isFile()) {
                sslCACertsPath = FileUtils.join(javaHome, FIPS.getInstance().getTrustedCertificatesPath());
                caCertsFile = new File(sslCACertsPath);
            }
        }
        return caCertsFile;
    }

    public static KeyStore loadTrustStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException {
        File caCertsFile = getCACertificatesFile();
        logger.info("Loading truststore from path: " + caCertsFile.getAbsolutePath());
        FileInputStream iStream = null;
        try {
            iStream = new FileInputStream(caCertsFile.getAbsolutePath());
            KeyStore truststore = FIPS.getInstance().getKeyStoreInstance();
            // With a null password the JDK loads the store without checking its integrity; FIPS
            // mode supplies the default password instead.
            truststore.load(iStream,
                    FIPS.getInstance().isFIPSModeEnabled() ? DEFAULT_TRUSTSTORE_PASSWORD.toCharArray() : null);
            return truststore;
        } finally {
            if(iStream != null) {
                iStream.close();
            }
        }
    }

    /**
     * Returns null instead of throwing when the trust manager cannot be built, so callers must
     * handle a missing manager.
     */
    private static X509TrustManager makeTrustManager() {
        try {
            return FIPS.getInstance().isFIPSModeEnabled() ? new BCX509ExtendedTrustManagerImpl() : new ExtendedTrustManager();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            logger.error("Failed to create trust manager", e);
        }
        return null;

    }

    /**
     * Each call replaces the shared factory; connections already holding the old factory keep
     * using it.
     */
    private static void initSocketFactory() throws GeneralSecurityException {
        try {
            TrustManager[] trustManagers = new TrustManager[] { makeTrustManager() };
            SSLContext context = SSLContext.getInstance("SSL");
            // An empty key manager array means no client certificate is offered during handshakes.
            context.init(new KeyManager[] {}, trustManagers, new SecureRandom());
            sslSocketFactory = context.getSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            logger.error("Failed to create socket factory", e);
            throw e;
        }
    }
    /**
     * FIPS mode decides which full-trust implementation backs the factory.
     */
    private static void initSocketFactoryFullTrusted() throws GeneralSecurityException {
        if (FIPS.getInstance().isFIPSModeEnabled()) {
            sslSocketFactoryFullTrusted = BCX509ExtendedSSLFullTrustManagerImpl.getSSLSocketFactory();
        } else {
            sslSocketFactoryFullTrusted = SSLFullTrustManager.getSSLSocketFactory();
        }
    }

    /**
     * Opens a direct connection, installs a freshly built verifying factory when https is set,
     * then applies the common settings; https must match the URL scheme or the cast fails.
     */
    public static HttpURLConnection createHttpUrlConnection(URL url, boolean https, int webhookNotificationTimeout, String method) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
        if (https) {
            SSLSocketFactory sslSocketFactory;
            try {
                sslSocketFactory = getSocketFactory(true);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sslSocketFactory);
        }
        return createHttpUrlConnection(url, https, httpURLConnection, webhookNotificationTimeout, method);
    }

    /**
     * Registers the proxy's authenticator before opening the connection through it, so proxy
     * credentials are available when it connects.
     */
    public static HttpURLConnection createHttpUrlConnection(URL url, boolean https, Proxy proxy, int webhookNotificationTimeout, String method) throws IOException {
        HttpURLConnection httpURLConnection = null;

        proxy.setAuthenticator();
        java.net.Proxy nativeProxy = proxy.getHTTPProxy();
        httpURLConnection = (HttpURLConnection)url.openConnection(nativeProxy);
        if (https) {
            SSLSocketFactory sslSocketFactory;
            try {
                sslSocketFactory = getSocketFactory(true);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sslSocketFactory);
            ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession sslSession) {
                    return false;
                }});
        }
        return createHttpUrlConnection(url, https, httpURLConnection, webhookNotificationTimeout, method);
    }

    /**
     * Shared settings: Basic auth from URL user info, JSON content type, output enabled, and the
     * given connect timeout and method.
     */
    private static HttpURLConnection createHttpUrlConnection(URL url, boolean https, HttpURLConnection httpURLConnection, int webhookNotificationTimeout, String method)
            throws IOException {
        String userInfo = url.getUserInfo();
        if (userInfo != null) {
            // The user info keeps its user:password form and is base64 encoded as the Basic scheme
            // expects, using the platform default charset.
            String userInfoBase64 = new String(org.apache.commons.codec.binary.Base64.encodeBase64(userInfo.getBytes()));
            String authHeader = "Basic " + userInfoBase64;
            httpURLConnection.setRequestProperty(HEADER_AUTHORIZATION, authHeader);

        }
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestProperty(HEADER_CONTENT_TYPE, HEADER_VALUE_JSON);
        // TODO: check charset header name
        httpURLConnection.setRequestProperty("Content-Language", StandardCharsets.UTF_8.name());
        // Only the connect timeout is set from the given value.
        httpURLConnection.setConnectTimeout(webhookNotificationTimeout);
        httpURLConnection.setRequestMethod(method);
        return httpURLConnection;
    }

    /**
     * Appends elapsed milliseconds to the message, e.g. started at 1000 and now 1250 logs "...in
     * 250msec".
     */
    private static void logTimeFrom(long startTime, String message) {
        logger.info(message + (System.currentTimeMillis() - startTime) + "msec");
    }

}
