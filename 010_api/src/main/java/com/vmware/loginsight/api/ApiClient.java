package com.vmware.loginsight.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Logger;

/**
 * ApiClient is responsible for communication with API, unified across test
 * automation, device integration and webui.
 *
 * The API can be accessed in 2 ways:
 * <ul>
 * <li>Encrypted: clients shared with api server secret key and use HMAC encoded requests.</li>
 * <li>Authenticated: clients first log in with username/password lo log in and obtain a session ID (a.k.a token).
 * This token is then signed in all subsequent requests.</li>
 * </ul>
 *
 */
public class ApiClient {
    private static final Logger logger = CustomLogger.getLogger(ApiClient.class);

    private static final int DEFAULT_PORT = 9000;
    private static final int DEFAULT_SECURE_PORT = 9543;
    private String API_ROOT = "/api/v1";
    private static final long SESSION_TTL = 60;         //Duration one session will be valid for (seconds).

    protected static final String TIMESTAMP_HEADER                 = "x-li-timestamp";
    protected static final String DATE_HEADER                      = "Date";
    protected static final String HMAC_HEADER                      = "x-li-hmac";
    protected static final String SESSION_ID_HEADER                = "x-li-session-id";
    protected static final String AUTHORIZATION_HEADER             = "Authorization";
    protected static final String AUTHORIZATION_BEARER_PREFIX      = "Bearer ";
    protected static final String CONTENT_TYPE_HEADER              = "Content-type";
    protected static final String CONTENT_DISPOSITION_HEADER       = "Content-disposition";
    protected static final String ATTACHMENT_NAME_PREFIX           = "attachment; filename=";
    public  static final String USER_AGENT_HEADER                  = "User-Agent";
    public  static final String USER_AGENT                         = String.format("com.vmware.li.server/%s", Version.getDefaultInstance().version());

    protected static final ObjectMapper jsonMapper;
    static {
        jsonMapper = new ObjectMapper();
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        jsonMapper.setVisibilityChecker(jsonMapper
                .getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private final String apiUrl;
    private final boolean internalUse;          // indicates whether client is used internally by api server.

    private final Session session;
    private final ApiServerConfig apiServerConfig;

    protected String         sessionId;         // "public" ID of the session, used to authenticate API requests and serialize session info when calling server's api.
    protected String         apiKey;
    protected long           serverTimeDiffSec  = 0;

    /**
     * Constructor to be used with a capability which can then be used to generate a session
     * @param apiServerConfig
     * @param capability
     */
    public ApiClient( ApiServerConfig apiServerConfig, Capability capability ) {
        this(apiServerConfig, new TinySet<Capability>(capability));
    }

    /**
     * Constructor to be used with capabilities which can then be used to generate a session
     * @param apiServerConfig
     * @param capabilities
     */
    public ApiClient( ApiServerConfig apiServerConfig, TinySet<Capability> capabilities) {
        this(apiServerConfig, new Session(null, SESSION_TTL, 0, capabilities));
    }

    /**
     * Constructor for a given user.
     * @param apiServerConfig
     * @param user
     */
    public ApiClient( ApiServerConfig apiServerConfig, RBACUser user ) {
        this(apiServerConfig, new Session(user, SESSION_TTL, 0));
    }

    /**
     * Constructor for a given session.
     * @param apiServerConfig
     * @param session
     */
    public ApiClient( ApiServerConfig apiServerConfig, Session session ) {
        this(apiServerConfig, session, null);
    }

    /**
     * Constructor to be used with a capability which can then be used to generate a session
     * @param apiServerConfig
     * @param capability
     * @param apiUrl
     */
    public ApiClient( ApiServerConfig apiServerConfig, Capability capability, String apiUrl ) {
        this(apiServerConfig, new Session(null, SESSION_TTL, 0, new TinySet<Capability>(capability)), apiUrl);
    }

    /**
     * Generate an encrypted client for use by a daemon to talk to an API
     * @param apiServerConfig
     * @param capabilities
     * @param daemonInfo
     * @return
     * @throws DistributedConfigException
     */
    public static ApiClient forDaemon( ApiServerConfig apiServerConfig, Set<Capability> capabilities, DaemonInfo daemonInfo )
            throws DistributedConfigException
    {
        try {
            return new ApiClient(apiServerConfig, new Session(null, SESSION_TTL, 0, capabilities), NetUtils.httpsURL(daemonInfo.getSocket().getHostName(), apiServerConfig.getServerSecurePort()));
        } catch (MalformedURLException e) {
            throw new DistributedConfigException(e.getMessage());
        }
    }

    /**
     * Generate an encrypted client for use by a daemon to talk to an API
     * @param apiServerConfig
     * @param capability
     * @param daemonInfo
     * @return
     * @throws DistributedConfigException
     */
    public static ApiClient forDaemon( ApiServerConfig apiServerConfig, Capability capability, DaemonInfo daemonInfo )
            throws DistributedConfigException
    {
        return forDaemon(apiServerConfig, new TinySet(capability), daemonInfo);
    }

    public ApiClient(ApiServerConfig apiServerConfig, Session session, String apiUrl) {
        this.apiServerConfig = apiServerConfig;
        if (apiUrl == null) {
            String tmpApiUrl = null;
            try {
                String defaultUrl = NetUtils.httpURL(NetUtils.LOCALHOST);
                tmpApiUrl = String.format("%s:%d", defaultUrl, apiServerConfig.getServerPort());
            } catch (MalformedURLException e) {
                // shouldn't happen
            }
            this.apiUrl = tmpApiUrl;
        } else {
            this.apiUrl = buildApiUrl(apiUrl);
        }

        this.session = session;
        this.internalUse = true;

        this.session.generateBodyHMACKey();
    }

    /**
     * Constructor to be used by external clients who will first log in and then use the generated session ID for authentication.
     * @param apiUrl Base url of the API server
     */
    public ApiClient(String apiUrl)  {
        this.session = null;
        this.apiServerConfig = null;

        this.apiUrl = buildApiUrl(apiUrl);
        this.internalUse = false;
    }

    private String buildApiUrl(String apiUrl) {
        apiUrl = StringUtils.stripEnd(apiUrl, "/");
        // A bare host, as the cluster calls pass, is that host's plain HTTP API.
        if (!apiUrl.contains("://")) {
            apiUrl = "http://" + apiUrl;
        }
        // Make sure there's a port included..
        if (apiUrl.lastIndexOf(":") <= apiUrl.indexOf("/")) {
            int port;
            if (apiUrl.startsWith("https")) {
                port = apiServerConfig == null ? DEFAULT_SECURE_PORT : apiServerConfig.getServerSecurePort();
            } else {
                port = apiServerConfig == null ? DEFAULT_PORT : apiServerConfig.getServerPort();
            }
            apiUrl += ":" + port;
        }
        return apiUrl;
    }

    public void setApiRoot(String apiRoot) {
        API_ROOT = apiRoot;
    }

    public void setCustomAuthToken(String authToken) {
        this.sessionId = authToken;
    }
    /**
     * @return Whether this client is designed to be used internally by a server thread.
     */
    public boolean isInternalUse() {
        return internalUse;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public Session getSession() {
        return session;
    }

    //
    // API Method wrapper.
    //

    public JsonNode jsonRequest(String method, String path) throws ApiException {
        return request(JsonNode.class, method, path);
    }

    public JsonNode jsonRequest(String method, String path, JsonNode bodyData) throws ApiException {
        return authenticatedRequest(JsonNode.class, method, path, bodyData);
    }

    public <T> T request(Class<T> responseType, String method, String path) throws ApiException {
        return authenticatedRequest(responseType, method, path, null);
    }

    public <T> T request(Class<T> responseType, String method, String path, Object bodyData) throws ApiException {
        return authenticatedRequest(responseType, method, path, bodyData);
    }

    /**
     * Posts a Thrift request object to an internal endpoint that needs no session.
     */
    public <T> T unauthenticatedThriftRequest(Class<T> responseType, String path, Object thriftRequest) throws ApiException {
        return unauthenticatedRequest(responseType, "POST", path, thriftRequest);
    }

    //
    // Stateless API methods.
    //

    /**
     * This method just hits the server to generate timestamps in responses and sync server time.
     */
    public void syncServerTime() {
        try {
            request(String.class, "GET", "internal/ping", null, false, false, null);
        } catch (ApiException e) {
            // Exceptions ignored - we don't care what this method returns
        }
    }

    /**
     * Call this method to authenticate with the API server and obtain a session ID used to sign subsequent requests.
     * @param username Username
     * @param password Password
     * @throws ApiException Thrown if error authenticating with remote API.
     */
    public void login(String username, String password) throws ApiException {
        SessionRequest request = new SessionRequest();
        request.username = username;
        request.password = password;
        SessionResponse response = unauthenticatedRequest(SessionResponse.class, "POST", "sessions", request);
        if (response.sessionId == null) {
            throw new ApiException("Authentication failed. Invalid response:" + response);
        }

        this.sessionId = response.sessionId;
        this.apiKey = response.apiKey;
    }

    /**
     * Call this method to authenticate with the API server and obtain a session ID used to sign subsequent requests.
     * This method can be used to override the session expiry time for this session
     * @param username
     * @param password
     * @param ttl
     * @throws ApiException
     */
    public void login(String username, String password, long ttl ) throws ApiException {
        SessionRequestTtl request = new SessionRequestTtl();
        request.username = username;
        request.password = password;
        request.ttl = ttl;
        SessionResponse response = unauthenticatedRequest(SessionResponse.class, "POST", "sessions-ttl", request);
        if (response.sessionId == null) {
            throw new ApiException("Authentication failed. Invalid response: " + response);
        }

        this.sessionId = response.sessionId;
        this.apiKey = response.apiKey;
    }

    public Map<String, String> generateAuthorizationHeader(){
        Map<String, String> headers = new HashMap<>();
        if(StringUtils.empty(sessionId)){
            return headers;
        }
        headers.put(AUTHORIZATION_HEADER, AUTHORIZATION_BEARER_PREFIX + sessionId);
        return headers;
    }

    public String getSessionId(){
        return sessionId;
    }

    ///
    /// Private methods
    ///

    private <T> T authenticatedRequest(Class<T> responseType, String method, String path, Object bodyData) throws ApiException {
        return request(responseType, method, path, bodyData, true, false, null);
    }

    private <T> T unauthenticatedRequest(Class<T> responseType, String method, String path, Object bodyData) throws ApiException {
        return request(responseType, method, path, bodyData, false, false, null);
    }

    private <T> T request(Class<T> responseType, String method, String path, Object bodyData, boolean authenticated, boolean downloadFile, String filePath)
            throws ApiException
    {
        return request(responseType, method, path, bodyData, authenticated, downloadFile, filePath, Session.SessionFormat.Standard, false);
    }

    /**
     * Sends a request to the API, retrying after a clock resync or with legacy session formats when unauthorized.
     * @param responseType
     * @param method
     * @param path
     * @param bodyData
     * @param authenticated
     * @param downloadFile
     * @param filePath
     * @return
     * @throws ApiException
     */
    protected <T> T request(Class<T> responseType, String method, String path, Object bodyData, boolean authenticated, boolean downloadFile, String filePath,
                            Session.SessionFormat sessionFormat, boolean preventRetryOnTimestampFailure)
            throws ApiException
    {
        // Create SSl context that disables any certificate validation.
        SSLConnectionSocketFactory sslSocketFactory;
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");

            TrustManager[] trustAllCerts = new TrustManager[] {
                    new X509TrustManager() {
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                        public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                        public void checkServerTrusted(X509Certificate[] certs, String authType) { }
                    }
            };
            sslContext.init(null, trustAllCerts, new SecureRandom());
            sslSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new ApiException("Error creating SSL socket factory.", e);
        }
        final CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslSocketFactory).build();
        try {

        method = method.toUpperCase();
        String uri = String.format("%s/%s", API_ROOT, path);

        HttpUriRequest httpRequest;
        byte[] body = null;
        if (bodyData == null) {
            try {
                httpRequest = new DynamicMethodHttpRequest(new URI(apiUrl + uri), method);
            } catch (URISyntaxException e) {
                throw new ApiException("Invalid path.", e);
            }
        } else { // add payload
            String contentType;
            if (bodyData instanceof byte[]) {
                body = (byte[]) bodyData;
                contentType = "application/octet-stream";
            } else {
                try {
                    body = jsonMapper.writeValueAsBytes(bodyData);
                    contentType = "application/json";
                } catch (JsonProcessingException e) {
                    throw new ApiException("Failed to serialize body.", e);
                }
            }
            try {
                httpRequest = new DynamicMethodEntityEnclosingHttpRequest(new URI(apiUrl + uri), method, new ByteArrayEntity(body));
                httpRequest.setHeader("Content-Type", contentType);
            } catch (URISyntaxException e) {
                throw new ApiException("Invalid path.", e);
            }
        }

        // Add authentication headers
        if (authenticated) {
            addAuthenticationHeaders(httpRequest, method, uri, body, sessionFormat);
        }

        if (downloadFile) {
            // need to set to accept gzip encoding from the server
            httpRequest.setHeader("Accept", "*/*");
            httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
        }

        httpRequest.setHeader(USER_AGENT_HEADER, USER_AGENT);

        HttpResponse response = null;
        try {
            logger.info(httpRequest.getRequestLine().toString());
            response = client.execute(httpRequest);
        } catch (IOException e) {
            throw new ApiException("Request failed.", e);
        }

        int status = response.getStatusLine().getStatusCode();
        long oldTimeDiff = serverTimeDiffSec;
        saveTimeDiff(response);
        fixSessionExpiry();
        // 401: unauthorized, 440: session expired
        if ((status == 401 || status == 440) && !preventRetryOnTimestampFailure) {
            // Possible time error. Sync time and update signature.
            syncServerTime();

            if (Math.abs(oldTimeDiff - serverTimeDiffSec) > TimeUnit.MINUTES.toSeconds(5)) {
                logger.info("clock skew of " + serverTimeDiffSec + " seconds detected during request " + path + ", adjusted request time and retrying");
                return request(responseType, method, path, bodyData, authenticated, downloadFile, filePath, sessionFormat, true);
            }
        }
        if (status == 401 && session != null) {
            switch (sessionFormat) {
                case Standard:
                    logger.info("Request unauthorized. Retrying with legacy SHA1 encoding.");
                    return request(responseType, method, path, bodyData, authenticated, downloadFile, filePath, Session.SessionFormat.LegacySHA1HMAC, true);
                case LegacySHA1HMAC:
                    logger.info("Request unauthorized. Retrying with legacy signed-request encoding.");
                    return request(responseType, method, path, bodyData, authenticated, downloadFile, filePath, Session.SessionFormat.LegacyNoHMAC, true);
                default:
                    break;
            }
        }
        if (status >= 300 || status < 200) {
            handleNotSuccessFulResponse(status, response);
        }
        for (Header header : response.getAllHeaders()) {
            if (!internalUse && authenticated && header.getName().equals(SESSION_ID_HEADER)) {
                this.sessionId = header.getValue();
                break; //Using break here because there should be only single session-id.
            }
        }
        HttpEntity entity = response.getEntity();
        try {
            if (entity != null && entity.getContent() != null) {
                if (downloadFile && !StringUtils.empty(filePath)) {
                    if (status == 200) {
                        try {
                            File resultingFile = new File(filePath);
                            logger.info("Downloading file.." + resultingFile.getName());
                            FileUtils.touch(resultingFile.getAbsolutePath());
                            try (FileOutputStream fileOutputStream = new FileOutputStream(resultingFile)) {
                                // Check is the file content is gzip compressed
                                Header encoding = response.getFirstHeader("Content-Encoding");
                                if (encoding != null && encoding.getValue().equals("gzip")) {
                                    try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutputStream)) {
                                        entity.writeTo(gzipOutputStream);
                                    }
                                } else {
                                    entity.writeTo(fileOutputStream);
                                }
                            }

                            logger.info("Finished downloading file");
                            return  (T)resultingFile;
                        } catch (IOException ex){
                            throw new ApiException("Failed to download file.", ex);
                        }
                        finally {
                            EntityUtils.consumeQuietly(entity);
                        }
                    }
                    try (InputStream responseBody = entity.getContent()) {
                        throw new ApiException("Received error:" + IOUtils.toString(responseBody));
                    }
                }
                if (entity.getContentLength() != 0) {
                    try (InputStream responseBody = entity.getContent()) {
                        if (responseType == String.class) {
                            // Lines are joined without separators
                            StringBuilder stringBuilder = new StringBuilder();
                            String line;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody));
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line);
                            }
                            return (T) stringBuilder.toString();
                        }
                        return jsonMapper.readValue(responseBody, responseType);
                    }
                    catch (IOException e) {
                        throw new ApiException("Failed to parse response.", e);
                    }
                }
            }
        } catch (IllegalStateException | IOException e) {
            throw new ApiException("Unable to read content.", e);
        }

        return null;
        } finally {
            IOUtils.closeQuietly(client);
        }
    }

    /**
     * Request without a body whose HTTP method name is given at runtime.
     */
    public static class DynamicMethodHttpRequest extends HttpRequestBase {
        private final String method;

        public DynamicMethodHttpRequest(URI uri, String method) {
            setURI(uri);
            this.method = method;
        }

        @Override
        public String getMethod() {
            return this.method;
        }
    }

    /**
     * Request with a body whose HTTP method name is given at runtime.
     */
    public static class DynamicMethodEntityEnclosingHttpRequest extends HttpEntityEnclosingRequestBase {
        private final String method;

        public DynamicMethodEntityEnclosingHttpRequest(URI uri, String method, HttpEntity entity) {
            setURI(uri);
            setEntity(entity);
            this.method = method;
        }

        @Override
        public String getMethod() {
            return this.method;
        }
    }

    private void saveTimeDiff(HttpResponse response) {
        Header dateHeader = response.getFirstHeader(DATE_HEADER);
        if (dateHeader != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", DateTimeUtils.DEFAULT_API_DATE_LOCALE);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = dateFormat.parse(dateHeader.getValue());
                serverTimeDiffSec = TimeUnit.MILLISECONDS.toSeconds(date.getTime()) - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                if (isInternalUse()) {
                    fixSessionExpiry();
                }
            } catch (ParseException e) {
                serverTimeDiffSec = 0;
            }
        }
    }

    private void handleNotSuccessFulResponse(int status, HttpResponse response) throws ApiException {
        String exceptionMessage = String.format("Request failed. %d: %s", status, response.getStatusLine().getReasonPhrase());

        HttpEntity responseEntity = response.getEntity();
        if (responseEntity != null && responseEntity.getContentLength() > 0) {
            try {
                String errorBodyJsonString = EntityUtils.toString(responseEntity);
                throw new ApiException(exceptionMessage,errorBodyJsonString, status);
            } catch (IllegalArgumentException | org.apache.http.ParseException | IOException e) {
                throw new ApiException(exceptionMessage, status);
            }
        }

        throw new ApiException(exceptionMessage, status);
    }

    protected void addAuthenticationHeaders(HttpUriRequest request, String method, String uri, byte[] body, Session.SessionFormat sessionFormat) throws ApiException {
        Map<String, String> headers;
        if (internalUse) {
            session.setSessionFormat(sessionFormat);

            session.extend(SESSION_TTL);
            try {
                String sid = session.serialize(apiServerConfig);
                headers = generateAuthHeaders(session.getKey(), sid, method, uri, body, sessionFormat);
            } catch (Exception e) {
                throw new ApiException("Failed to create session.", e);
            }
        } else {
            if (sessionId == null) {
                throw new ApiException("Failed to generate encrypted API request. Please log in first.");
            }
            headers = generateAuthHeaders(apiKey, sessionId, method, uri, body, sessionFormat);
        }

        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
    }

    private Map<String, String> generateAuthHeaders(String apiKey, String sessionId, String method, String uri, byte[] body, Session.SessionFormat sessionFormat) throws ApiException {
        Map<String, String> headers = new HashMap<>();

        if(sessionFormat == Session.SessionFormat.LegacyNoHMAC) {
            // Add encryption headers
            long timeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            if (isInternalUse()) {
                timeSeconds += serverTimeDiffSec;
            }
            String timestamp = String.valueOf(timeSeconds);
            String hmac;
            try {
                hmac = ApiUtils.calculateHmac(method, uri, timestamp, body, apiKey, "HmacSHA1");
            } catch (InvalidKeyException | NoSuchAlgorithmException e) {
                throw new ApiException("Error calculating HMAC", e);
            }


            headers.put(HMAC_HEADER, hmac);
            headers.put(TIMESTAMP_HEADER, timestamp);
        }

        // Add session id header
        headers.put(SESSION_ID_HEADER, sessionId);
        headers.put(AUTHORIZATION_HEADER, "Bearer " + sessionId);

        return headers;
    }

    public File getFile(String uriPath, String filePath) {
        try {
            return request(File.class, "GET", uriPath, null, true, true, filePath);
        }
        catch (ApiException ex) {
            logger.warn("Response doesn't contain file", ex);
            return null;
        }
    }

    protected void fixSessionExpiry() {
        if (session == null) {
            return;
        }
        if (serverTimeDiffSec > 0) {
            session.extend(serverTimeDiffSec + SESSION_TTL);
        }
        // If server's clock is behind, adjust expiration date back, otherwise cached session will always be expired
        else if (serverTimeDiffSec < 0) {
            session.decrease(serverTimeDiffSec - SESSION_TTL);
        }
    }

    /**
     * Generates and streams any contents to arbitrary function for processing. The incoming stream from the
     * API call is assumed to be a gzip stream. The general use case is either to uncompress an gzip stream,
     * or to store the incoming stream locally as is.
     * Optionally you can pass processorFunction that will do clever streaming process on each line of the file
     * @param method The HTTP method to use (GET/POST)
     * @param url The API path and sub-url to call
     * @param body Data to be streamed to the API function as the request body. Null if nothing is to be streamed.
     * @param authenticated True if sign the request using a valid session ID.
     * @param path Path of file to store the stream locally. A file object with this path is returned if
     *              stream is downloaded successfully. If you have opted for a streamingProcessorFunc, it will
     *              be called with an inputstream to give you the beginning point to work with in this method.
     *              In case you dont pass one, then we will generate the one based on the filename header.
     *              In absence of filename header information, the file is named unnamed-(current millis modulo 1000).
     * @param streamingProcessorFunc This is a clever function that gets executed in order to be streamingly (SIC) executed over each line of the inputstream
     *                               that will be downloaded. We will call this function with an inputstream instead of a file reference and it is up to
     *                               the function to implement the logic that needs to be executed on each line. How exactly you traverse the stream
     *                               and the nature of that logic is not of our concern.
     * @return File object is returned as a handle in case a streamingProcessorFunc is not sent.
     *         Once return, the local file can be manipulated as required. In absence of this function, we have to handle
     *         the contents of the returned stream. streamingProcessorFunc gets precedence if present compared to File handler
     * @throws Exception Thrown if errors encountered while making any request to the server
     */
    public File gzipStreamToFile(String method, URL url, Object body, boolean authenticated, File path,
                                 Function<Pair<String, InputStream>, Object> streamingProcessorFunc) throws Exception {
        int chunkSize = 65536;
        HttpURLConnection connection = null;
        FileOutputStream fos = null;

        /*
         * Setup trust to every one.
         */
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {   }
        } };
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        SSLSessionContext sslSessionContext = sslContext.getServerSessionContext();
        sslSessionContext.setSessionTimeout(0);

        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            }
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(chunkSize);

            ObjectMapper mapper = new ObjectMapper();
            // Add authentication headers
            if (authenticated) {
                Session.SessionFormat sessionFormat = Session.SessionFormat.Standard;
                session.setSessionFormat(sessionFormat);
                session.extend(SESSION_TTL);
                Map<String, String> headers;
                try {
                    String sid = session.serialize(apiServerConfig);
                    headers = generateAuthHeaders(session.getKey(), sid, method, url.toString(), mapper.writeValueAsBytes(body), sessionFormat);
                } catch (Exception e) {
                    throw new ApiException("Failed to create session.", e);
                }

                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Set properties
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);

            // write the output stream
            if (body != null) {
                OutputStream bodyWriter = new DataOutputStream(connection.getOutputStream());
                mapper.writeValue(bodyWriter, body);
                bodyWriter.flush();
                bodyWriter.close();
            }

            // check the result code
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP response code=" + responseCode);
            }

            // If caller did not specify the path, then we nominally generate it and store it in /tmp folder.
            if (path == null) {
                String filename = String.format("unnamed-%d", System.currentTimeMillis() % 1000);
                String disposition = connection.getHeaderField("Content-Disposition");
                if (!StringUtils.empty(disposition) && disposition.indexOf("attachment") != -1) {
                    Pattern pattern = Pattern.compile("filename[^;=\\n]*=((['\"]).*?\\2|[^;\\n]*)");
                    Matcher matcher = pattern.matcher(disposition);
                    if (matcher.find())
                        filename = matcher.group(1).replaceAll("['\"]", "");
                }
                // make sure filename is a valid path
                filename = FilenameUtils.normalize(filename);
                path = new File(FileUtils.join("/tmp", filename));
            }
            // If caller has supplied a streaming processor function, then we call the function to
            // streamingly process each line of the incoming stream as required
            if (streamingProcessorFunc != null) {
                streamingProcessorFunc.apply(new Pair(path.getName(), connection.getInputStream()));
                return null;
            } else {
                logger.info("Storing the stream locally.." + path.getPath());
                if (!path.exists()) {
                    logger.warn("Creating new file " + path.getPath());
                    File parentDir = path.getParentFile();
                    if (parentDir != null && !parentDir.exists()){
                        parentDir.mkdirs();
                    }

                    path.createNewFile();
                }
                fos = new FileOutputStream(path);
                // copy the entire stream to the local file
                IOUtils.copy(connection.getInputStream(), fos);
                return path;
            }
        } finally {
            if (fos != null) {
                fos.flush();
                IOUtils.closeQuietly(fos);
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
