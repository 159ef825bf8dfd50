/*
 * Delivers alert notifications as HTTP POST requests to one webhook URL and saves or restores the
 * provider's settings as JSON. sendNotification passes the notification's message as the body to
 * sendRequest. sendRequest rejects the current host unless setAllowLocalhost(true) was called,
 * then opens a connection (through a configured proxy when proxyId is set; over HTTPS without
 * certificate checks when certificate validation is off), copies the headers,
 * writes the payload and classifies the status code. Every outcome updates AlertStats counters,
 * and each failure records its reason through WebhooksErrorUtil under the URL string. saveFields
 * and loadFields use the same keys, so a provider built with the no-argument constructor can be
 * restored by loadFields.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.Proxy;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.security.FullTrustHostnameVerifier;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.webhook.WebhooksErrorUtil;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.ProxyConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.logging.log4j.Logger;

public class WebhookNotificationProvider extends Notification.NotificationProvider {
    public static final String URL_KEY = "URL";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String HEADERS_KEY = "headers";
    public static final String PROXY_ID = "proxyId";
    /**
     * Keys for the certificate flag and timeout in the JSON written by saveFields and read back by
     * loadFields.
     */
    private static final String VALIDATE_SSL_CERTIFICATE_KEY = "VALIDATE_SSL_CERTIFICATE";
    private static final String WEBHOOK_NOTIFICATION_TIMEOUT = "WEBHOOK_NOTIFICATION_TIMEOUT";
    /**
     * Used as the failure reason for unknown hosts and also as the prefix of every log line
     * written by onError.
     */
    private static final String UNKNOWN_HOST_EXCEPTION_ERROR_TEXT = "Error connecting to URL";
    private static final String CANT_SEND_NOTIFICATION_TO_LOCALHOST_ERROR_TEXT = "Can't send notification to localhost";
    public static final String GENERIC_ERROR_MESSAGE = "Failed to send notification";

    private static final Logger logger = CustomLogger.getLogger(WebhookNotificationProvider.class);

    private URL url;
    private UUID proxyId;
    /**
     * Starts empty, so the two-argument constructor sends no extra headers; the other constructors
     * and loadFields replace the map reference instead of filling it.
     */
    private HashMap<String, String> headers = new HashMap<>();
    private boolean validateSslCertificate;
    /**
     * Milliseconds, taken from AlertsConfig.getWebhookSendTimeoutMillis and handed to
     * UrlConnectionManager when each connection is created.
     */
    private int webhookNotificationTimeout;
    /**
     * False by default and not saved by saveFields, so a restored provider always rejects its own
     * host until setAllowLocalhost(true) is called again.
     */
    private boolean allowLocalhost = false;

    /**
     * Leaves url null; loadFields must run before saveFields or sendNotification, which both
     * dereference url.
     */
    public WebhookNotificationProvider() {
    }

    /**
     * The certificate flag and timeout are copied once, so later changes to alertsConfig do not
     * reach this provider.
     */
    public WebhookNotificationProvider(URL url, AlertsConfig alertsConfig) {
        this.url = url;
        this.validateSslCertificate = alertsConfig.isValidateWebhookUrlsCertificate();
        this.webhookNotificationTimeout = alertsConfig.getWebhookSendTimeoutMillis();
    }

    public WebhookNotificationProvider(URL url, AlertsConfig alertsConfig, HashMap<String, String> headers ) {
        this(url, alertsConfig);
        this.headers = headers;
    }

    public WebhookNotificationProvider(URL url, AlertsConfig alertsConfig, HashMap<String, String> headers, UUID proxyId ) {
        this(url, alertsConfig);
        this.headers = headers;
        this.proxyId = proxyId;
    }

    @Override
    protected NotificationResponse sendNotification(Notification notification) throws Exception {
        String json_payload = notification.getMessage();
        return sendRequest(url, "POST", json_payload, headers);
    }

    @Override
    protected ObjectNode saveFields() {
        ObjectNode n = JsonUtils.newObject();
        n.put(URL_KEY, url.toString());
        n.put(VALIDATE_SSL_CERTIFICATE_KEY, validateSslCertificate);
        n.put(WEBHOOK_NOTIFICATION_TIMEOUT, webhookNotificationTimeout);
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Headers are stored as a pretty-printed JSON string inside the node, not as a nested
            // object, and loadFields parses that string back; if serialization fails, only the
            // headers key is left out.
            String serializedHeaders = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(headers);
            n.put(HEADERS_KEY, serializedHeaders);
        } catch (JsonProcessingException e) {
            logger.error("Webhook Provider notification payload could not be parsed to JSON: " + e.getMessage());
        }
        // A null proxyId writes no key, so loadFields reads null and leaves proxyId unset.
        if (proxyId != null) {
            n.put(PROXY_ID, proxyId.toString());
        }
        return n;
    }

    @Override
    protected void loadFields(ObjectNode json) {
        String urlString = JsonUtils.getString(json, URL_KEY);
        try {
            // On a malformed URL the error is only logged; url keeps its previous value (null for
            // a new provider) and the remaining keys still load.
            this.url = new URL(urlString);
        } catch (MalformedURLException e) {
            logger.error(String.format("Failed to load URL from json: %s",e.toString()));
        }
        this.validateSslCertificate= JsonUtils.getBool(json, VALIDATE_SSL_CERTIFICATE_KEY);
        this.webhookNotificationTimeout = JsonUtils.getInt(json,WEBHOOK_NOTIFICATION_TIMEOUT);
        this.headers = JsonUtils.parseToClass(JsonUtils.getString(json,HEADERS_KEY), HashMap.class);
        String proxyIdString = JsonUtils.getString(json, PROXY_ID);

        // UUID.fromString throws IllegalArgumentException on a malformed string, which ends
        // loadFields at this point.
        if (proxyIdString != null)
            this.proxyId = UUID.fromString(proxyIdString);
    }

    /**
     * Shared failure path for exceptions: builds the message "<url>: Failed to send notification -
     * <exception message>", stores the exception class name as the error type, counts and logs the
     * failure with its stack trace and records reason for the URL; no error code is set here.
     */
    protected void onError(URL url, Exception e, String reason, NotificationResponse response ) {
        response.setSuccess( false );
        response.setErrorMessage(String.format("%s: %s - %s", url, GENERIC_ERROR_MESSAGE, e.getMessage()));
        response.setErrorType(e.getClass().getName());
        AlertStats.failedWebhookNotificationsConter.inc();
        logger.error(String.format("%s %s", UNKNOWN_HOST_EXCEPTION_ERROR_TEXT, NetUtils.urlToLog(url)), e);
        WebhooksErrorUtil.setError(url.toString(), reason);
    }

    private NotificationResponse sendRequest(URL url, String method, String payload, Map<String, String> headers) {
        HttpURLConnection httpURLConnection = null;
        NotificationResponse response = new NotificationResponse();
        // Runs before any connection exists: a host that NetUtils.isCurrentHost reports as the
        // current host gets a failed response with code 400 and no network traffic.
        if(!allowLocalhost && NetUtils.isCurrentHost(url.getHost())){
            response.setErrorMessage(String.format("%s: %s", url.toString(), CANT_SEND_NOTIFICATION_TO_LOCALHOST_ERROR_TEXT));
            response.setSuccess( false );
            response.setErrorCode( 400 );
            AlertStats.failedWebhookNotificationsConter.inc();
            logger.error(String.format("Can't send notification to local host: %s", NetUtils.urlToLog(url)));
            WebhooksErrorUtil.setError(url.toString(), CANT_SEND_NOTIFICATION_TO_LOCALHOST_ERROR_TEXT);
            return response;
        }
        Boolean https = url.getProtocol().equalsIgnoreCase("https");
        PrintWriter out = null;
        Integer responseCode = -1;
        // Taken before the connection is created, so the elapsed time covers connecting, writing
        // the body and waiting for the status.
        long timestamp = System.currentTimeMillis();
        try {
            if (proxyId != null) {
                // The proxy is looked up by proxyId in the current ProxyConfig and passed as found
                // to the connection factory.
                ProxyConfig proxyConfig = ConfigurationHolder.getConfiguration(configuration, ProxyConfig.class);
                Proxy proxy = proxyConfig.getProxies().get(proxyId);

                httpURLConnection = UrlConnectionManager.createHttpUrlConnection(url, https, proxy, webhookNotificationTimeout, method);
            } else {
                httpURLConnection = UrlConnectionManager.createHttpUrlConnection(url, https, webhookNotificationTimeout, method);
            }
            if (https && !validateSslCertificate) {
                // Certificate validation is off: the endpoint's certificate and host name are trusted as sent.
                ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(UrlConnectionManager.getSocketFactoryFullTrusted());
                ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(new FullTrustHostnameVerifier());
            }
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Entries with a null key or null value are skipped instead of being set as
                    // request properties.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            // OutputStreamWriter without a charset uses the platform default; the flush pushes the
            // buffered body out before getResponseCode sends the request and waits.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(httpURLConnection.getOutputStream())));
            out.print(payload);
            out.flush();
            responseCode = httpURLConnection.getResponseCode();
            long elapsedTime = System.currentTimeMillis() - timestamp;
            AlertStats.webhookNotificationOpHistogram.update(elapsedTime);
            // Integer division keeps only the first digit: 200 and 204 give 2 and succeed, while
            // 302 gives 3 and 404 gives 4 and take the failure branch.
            if ((responseCode / 100) == 2) {
                response.setSuccess(true);
                AlertStats.successfulWebhookNotificationsConter.inc();
                logger.info(String.format("%s %s responded %d , elapsed time %d",method, NetUtils.urlToLog(url), responseCode, elapsedTime));
            } else {
                // HTTP failures carry the status code and server message, unlike exceptions, which
                // go through onError.
                response.setErrorMessage(String.format("%s: %s - %s", url.toString(), GENERIC_ERROR_MESSAGE, httpURLConnection.getResponseMessage()));
                response.setSuccess(false);
                response.setErrorCode( httpURLConnection.getResponseCode());
                AlertStats.failedWebhookNotificationsConter.inc();
                logger.error(String.format("%s %s responded %d: %s , elapsed time %d", method, NetUtils.urlToLog(url), responseCode, httpURLConnection.getResponseMessage(), elapsedTime));
            }
        } catch (UnknownHostException u) {
            onError(url, u, UNKNOWN_HOST_EXCEPTION_ERROR_TEXT, response);
        } catch (Exception e) {
            onError(url, e, e.getMessage(), response);
        }
        finally {
            if ( out  != null ){
                out.close();
            }
            if ( null != httpURLConnection ){
                httpURLConnection.disconnect();
            }
        }
        return response;
    }

    public static boolean isValidUrl(String stringUrl){
        if (null == stringUrl || StringUtils.empty(stringUrl)) {
            return false;
        } else {
            try {
                new URL(stringUrl.trim());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only affects later sends and is never written by saveFields.
     */
    public void setAllowLocalhost(boolean allowLocalhost) {
        this.allowLocalhost = allowLocalhost;
    }
}
