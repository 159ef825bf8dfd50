/*
 * Holds a webhook notification setup received through the API, and checks it before it is used. A
 * request is filled through its setters (or by Jackson) or copied from a stored Webhook.
 * validateRequest first runs generic field checks, then per-URL, destination-app and header checks
 * into one ValidationErrors object, and throws BAD_REQUEST if any error was recorded. Validation
 * also changes state: an empty destinationApp becomes "custom" and headers is rewritten as JSON
 * with Basic credentials folded in. For https URLs the server certificate is checked either
 * directly or through the configured proxy, and an untrusted certificate is either stored in the
 * trust store or reported as an SSL certificate error.
 */
package com.vmware.loginsight.api.providers.notification.webhookconfig;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.api.providers.certificate.CertificateInfoResponse;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.Proxy;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.daemon.protocol.commands.CertificateInfo;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Request bean for a webhook; the URL list is exposed to Jackson under the exact key "URLs"
 * through the annotated getter.
 */
public class NotificationWebhookConfigRequest implements Serializable
    {
    private static final Logger logger = CustomLogger.getLogger(NotificationWebhookConfigRequest.class);

    private static final long serialVersionUID = -4539183321867312178L;
    private UUID id;
    private UUID proxyId;
    private List<String> URLs;
    private String destinationApp;
    private String contentType;
    private String payload;
    private String name;
    private String headers;
    /**
     * Only settable by the caller; when false, an untrusted certificate makes validation fail with
     * SSL_CERTIFICATE_ERROR instead of being stored.
     */
    private boolean acceptCert = false;
    private boolean sendIndividualLogs = false;

    public NotificationWebhookConfigRequest() {
    }

    /**
     * Copies the stored Webhook's fields; acceptCert is not copied, so it stays false unless set
     * afterwards.
     */
    public NotificationWebhookConfigRequest(Webhook webhook)
        {
        this.id = webhook.getId();
        this.proxyId = webhook.getProxyId();
        this.URLs = webhook.getUrlsList();
        this.destinationApp = webhook.getDestinationApp();
        this.contentType = webhook.getContentType();
        this.payload = webhook.getPayload();
        this.name = webhook.getName();
        this.headers = webhook.getHeaders();
        this.sendIndividualLogs = webhook.isSendIndividualLogs();
        }

    public UUID getId()
        {
        return id;
        }

    public void setId(UUID id)
        {
        this.id = id;
        }

    public String getHeaders()
        {
        return headers;
        }

    public void setURLs(List<String> URLs)
        {
        this.URLs = URLs;
        }

    public void setDestinationApp(String destinationApp)
        {
        this.destinationApp = destinationApp;
        }

    public void setContentType(String contentType)
        {
        this.contentType = contentType;
        }

    public void setPayload(String payload)
        {
        this.payload = payload;
        }

    public void setName(String name)
        {
        this.name = name;
        }

    public void setAcceptCert(boolean acceptCert)
        {
        this.acceptCert = acceptCert;
        }

    @JsonProperty("URLs")
    public List<String> getURLs()
        {
        return URLs;
        }

    public String getDestinationApp()
        {
        return destinationApp;
        }

    public String getContentType()
        {
        return contentType;
        }

    public String getPayload()
        {
        return payload;
        }

    public String getName()
        {
        return name;
        }

    public boolean isAcceptCert()
        {
        return acceptCert;
        }

    public boolean isSendIndividualLogs() {
        return sendIndividualLogs;
    }

    public void setSendIndividualLogs(boolean sendIndividualLogs) {
        this.sendIndividualLogs = sendIndividualLogs;
    }

    public UUID getProxyId() {
        return proxyId;
    }

    public void setProxyId(UUID proxyId) {
        this.proxyId = proxyId;
    }

    /**
     * Two phases: the generic rules run first and throw before any custom check, so validateURLs
     * and the others only run when those rules found nothing. A certificate problem can throw
     * straight from the second phase, skipping the collected field errors.
     */
    public void validateRequest(boolean nameRequired) throws ApiProvidersException
        {
        ValidationErrors errors = new ValidationErrors();

        if (nameRequired)
            errors.required("name");

        errors.isListOf("URLs", String.class, true, true);

        errors.validate(this);

        if (!errors.getErrors().isEmpty())
            {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(),
                    "Some fields have incorrect values");
            }

        // The custom checks share the same errors object and are all run before the single throw
        // below, so one response can list errors for URLs, destinationApp and headers together.
        validateURLs(errors);

        validateDestinationApp(errors);

        validateHeaders(errors);

        if (!errors.getErrors().isEmpty())
            {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(),
                    "Some fields have incorrect values");
            }
        }

    /**
     * Each URL is checked on its own; an empty host and a local host can both be recorded for the
     * same URL, and an https URL still gets its certificate check even after such an error.
     */
    private void validateURLs(ValidationErrors errors) throws ApiProvidersException
        {
        for (String urlString : URLs)
            {
            try
                {
                URL url = new URL(urlString);
                if (StringUtils.empty(url.getHost()))
                    {
                    addFiledError("URLs", urlString + " - URL is not valid", errors);
                    }
                if (NetUtils.isCurrentHost(url.getHost()))
                    {
                    addFiledError("URLs", urlString + " URL can't be local", errors);
                    }

                if (url.getProtocol().equalsIgnoreCase("https"))
                    {
                    verifyCertificate(url);
                    }
                }
            catch (MalformedURLException e)
                {
                addFiledError("URLs", urlString + " - " + e.getMessage(), errors);
                }
            }
        }

    /**
     * Mutates the request: a null or empty destinationApp is stored as "custom".
     */
    private void validateDestinationApp(ValidationErrors errors)
        {
        if (StringUtils.empty(destinationApp))
            {
            destinationApp = "custom";
            }
        else if (destinationApp.equalsIgnoreCase("pagerduty"))
            {
            // The payload is searched as text, not parsed: {"routing_key" : "abc"} matches, while
            // {"routing_key": 5} does not because the value must be a quoted string.
            if (payload == null || !Pattern.compile("\"routing_key\"\\s*:\\s*\"[^\"]*\"").matcher(payload).find())
                {
                addFiledError("destinationApp", "'routing_key' is required inside payload when endpoint is pager duty", errors);
                }
            }
        }

    /**
     * A null headers field is allowed and skipped; any exception while parsing or processing
     * becomes a "headers" field error carrying the exception message.
     */
    private void validateHeaders(ValidationErrors errors)
        {
        if (headers != null)
            {
            try
                {
                HashMap m = JsonUtils.parseToClass(headers, HashMap.class);
                if (m == null)
                    {
                    addFiledError("headers", "headers fields has incorrect format", errors);
                    return;
                    }

                // Adds one error per null key or value, so a map with two null values yields two
                // identical errors.
                m.forEach((k, v) ->
                        {
                            if (k == null || v == null)
                                {
                                addFiledError("headers", "headers field contains null entries", errors);
                                }
                        }
                );
                // Runs even when null entries were reported, so headers is rewritten before the
                // caller sees the errors.
                processBasicAuthCreds(m);
                }
            catch (Exception e)
                {
                addFiledError("headers", e.getMessage(), errors);
                }
            }
        }

    /**
     * Every custom check reports under the same FIELD_VALUE_DOESNT_MATCH_PATTERN code, whatever
     * the actual cause.
     */
    private void addFiledError(String filedName, String errorMsg, ValidationErrors errors)
        {
        errors.addError(filedName, CommonErrors.FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN, errorMsg, null);
        }

    /**
     * Folds the two pseudo-headers into a standard Basic header. Example:
     * {"Authorization-User":"u","Authorization-Password":"p"} becomes {"Authorization":"Basic
     * dTpw"}, the Base64 of "u:p". If only one of the two is present, both are left untouched. An
     * existing Authorization entry is overwritten. headers is reserialized in every case, so key
     * order may change.
     */
    private void processBasicAuthCreds(HashMap<String, String> m)
        {
        String user = m.get("Authorization-User");
        String pass = m.get("Authorization-Password");
        if (user != null && pass != null)
            {
            String auth = user + ":" + pass;
            // getBytes uses the platform default charset, so non-ASCII credentials depend on it.
            byte[] encodedAuth = Base64.encodeBase64(auth.getBytes());
            m.remove("Authorization-User");
            m.remove("Authorization-Password");
            m.put("Authorization", "Basic " + new String(encodedAuth));
            }
        headers = new JSONObject(m).toString();
        }

    /**
     * Without a proxy the endpoint itself is checked; with one, the check goes through that proxy
     * and uses proxy-specific aliases.
     */
    private void verifyCertificate(URL url) throws ApiProvidersException {
        if (proxyId == null) {
            verifyEndpointCertificate(url.getHost(), url.getPort());
        } else {
            verifyProxyCertificate(url);
        }
    }

    /**
     * Verification can be turned off by the alerts configuration.
     */
    private void verifyEndpointCertificate(String hostname, int port) throws ApiProvidersException {
        boolean verifySslCertificate;
        try {
            verifySslCertificate = APIConfigManager.getInstance().getAlertsConfig().isValidateWebhookUrlsCertificate();
        } catch (MissingConfigurationException ex) {
            verifySslCertificate = true; // Assume default, not existing, value as true
        }
        if (verifySslCertificate) {
            try {
                // A URL without an explicit port reports -1, which is mapped to 443 here.
                UrlConnectionManager.checkSslCertificate(hostname, port != -1 ? port : 443);
            } catch (com.vmware.loginsight.commons.exceptions.CustomCertificateException e) {
                // Only the first certificate carried by the exception is offered for acceptance or
                // reported.
                handleCustomCertificateException(e.getCertificatesToAccept()[0], acceptCert, hostname, CertificateUtils.constructCertificateAlias(CertificateUtils.CertificateProvider.WEBHOOK, hostname));
            }
        }
    }

    // Connects to the URL through the configured proxy; on an SSL failure the server certificates
    // are fetched over a fully trusted connection and either accepted or reported
    private void verifyProxyCertificate(URL url) throws ApiProvidersException {
        HttpURLConnection httpURLConnection = null;
        Proxy proxy = null;
        try {
            // The proxy is looked up by proxyId in the proxy configuration.
            proxy = APIConfigManager.getInstance().getProxyConfig().getProxies().get(proxyId);
            // 30-second timeout and GET; opening the output stream below forces the connection and
            // TLS handshake, so certificate problems surface as an IOException.
            httpURLConnection = UrlConnectionManager.createHttpUrlConnection(url, url.getProtocol().equalsIgnoreCase("https"), proxy, 30000, "GET");

            try (PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(httpURLConnection.getOutputStream())))) {
                out.flush();
            }
        } catch (IOException e) {
            logger.info("Error sending HTTPS request through proxy.", e);
            // Only SSL failures start the certificate retrieval; other I/O failures are just
            // logged and the URL is not rejected here.
            if (e instanceof SSLException) {
                try {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    // The failed connection is dropped first and a fresh one is opened so the
                    // fully trusting socket factory can be installed before connecting.
                    httpURLConnection = UrlConnectionManager.createHttpUrlConnection(url, false, proxy, 30000, "GET");

                    // With the full trusted socket factory, we can obtain certificates and list them for acceptance
                    ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(UrlConnectionManager.getSocketFactoryFullTrusted());
                    httpURLConnection.connect();
                    Certificate serverCertificates[] = ((HttpsURLConnection) httpURLConnection).getServerCertificates();
                    boolean alreadyAccepted = false;
                    // Each certificate's alias combines its common name with the proxy host. The
                    // trust store is reloaded per certificate, and alreadyAccepted limits handling
                    // to the first certificate not yet stored. Example: chain [leaf, intermediate]
                    // with the leaf already stored means only the intermediate is handled.
                    for (Certificate certificate : serverCertificates) {
                        CertificateInfo certificateInfo = SslCertificateManager.getCertificateInfo((X509Certificate) certificate);
                        String commonName = certificateInfo.owner.getCommonName();
                        // A proxy endpoint can have multiple certificates in the chain. We distinguish them by adding the proxy host to the hostname when trusting them.
                        // This allows to have multiple certificates for the same URL, but associated with a different proxy host.
                        String alias = CertificateUtils.constructCertificateAlias(CertificateUtils.CertificateProvider.WEBHOOK, commonName + "_" + proxy.getHostname());
                        //to be sure that cert is not stored in keystore
                        KeyStore trustStore = UrlConnectionManager.loadTrustStore();
                        Certificate storedCertificate = trustStore.getCertificate(alias);
                        if (storedCertificate == null && !alreadyAccepted) {
                            // With acceptCert false this throws ApiProvidersException, which is
                            // not caught by the handler below and propagates to validateRequest's
                            // caller.
                            handleCustomCertificateException((X509Certificate) certificate, acceptCert, commonName + "_" + proxy.getHostname(), alias);
                            alreadyAccepted = true;
                        }
                    }
                } catch (IOException | GeneralSecurityException ignore) {
                    logger.error("Couldn't retrieve certificate in webhook with proxy TOFU flow.", ignore);
                }
            }
        } catch (MissingConfigurationException e) {
            logger.error("Couldn't retrieve proxy configuration when sending webhook test alert.", e);
        } catch (NullPointerException e) {
            logger.error("Missing information handling a certificate.", e);
        } finally {
            // Disconnects whichever connection is current, including the fully trusting one.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * When acceptCert is set, the certificate is stored under the given alias and validation goes
     * on; otherwise reporting always throws.
     */
    private void handleCustomCertificateException(X509Certificate certificate, boolean acceptCert, String hostname, String alias) throws ApiProvidersException
    {
        if (acceptCert) {
            logger.info("Automatically trusting certificate of webhook " + hostname); //Log as info not error
            ApiProvidersHelper.acceptCert(certificate, alias);
        } else {
            reportCustomCertificateError(certificate, hostname);
        }
    }

    /**
     * Builds an error body with the certificate details under "untrustedCertificate" and the
     * hostname, so the client can inspect it and resend with "acceptCert":true. In the proxy flow
     * the hostname is the common name plus "_" and the proxy host.
     */
    private void reportCustomCertificateError(X509Certificate certificate, String hostname) throws ApiProvidersException {
        logger.error("Certificate is not trusted for webhook " + hostname);
        ObjectNode errorDetails = JsonUtils.newObject();
        CertificateInfoResponse untrustedCert = new CertificateInfoResponse(SslCertificateManager.getCertificateInfo(certificate));
        errorDetails.set("untrustedCertificate", new ObjectMapper().valueToTree(untrustedCert));
        errorDetails.put("hostname", hostname);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR,
                new ErrorBody("SSL connection failed. Webhook certificate is not trusted. Use \"acceptCert\":true in request to automatically accept not trusted certificate.",
                        ErrorBody.ErrorCode.WEBHOOK_ERROR, errorDetails));
    }
    }
