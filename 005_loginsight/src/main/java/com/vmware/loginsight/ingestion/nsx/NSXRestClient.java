/*
 * Talks to an NSX Manager REST API over HTTPS using Basic authentication. The constructor builds
 * the base URL and one header map, and every request reuses both. test() sends a GET to the
 * certificates endpoint and throws on failure. sendData() serializes a chunk of login/logout
 * events to JSON and POSTs it, logging any failure instead of throwing. The certificate helpers
 * build a PEM JSON body from the Cassandra CA certificate file and store a certificate id parsed
 * from a response.
 */
package com.vmware.loginsight.ingestion.nsx;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.cassandra.CassandraServerController;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NSXRestClient {

    private static final Logger logger = CustomLogger.getLogger(NSXRestClient.class);

    private static final String CERTIFICATES_URL = "/trust-management/certificates";
    private static final String CERTIFICATES_IMPORT_ACTION_URL = "/trust-management/certificates?action=import";
    private static final String PRINCIPAL_IDENTITY_URL = "/trust-management/principal-identities";
    private static final String LOGIN_LOGOUT_EVENTS_URL = "/system/input/login-logout-events";

    private String baseUrl = "";
    private String principalIdentityRole;
    private String principalIdentityName;
    private String principalIdentityNode;
    /**
     * Stays empty until saveCertificateId stores the id read from a response.
     */
    private String certificateId = "";
    private boolean verifySslCertificate;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Only these three codes count as success, so 204, any 3xx and every error code are treated as
     * failures by test and sendData.
     */
    private static final Set<Integer> successStatuses = new HashSet<>(Arrays.asList(200, 201, 202));
    /**
     * Filled once by the constructor and passed to every request; it carries the encoded
     * credentials for this instance.
     */
    private final Map<String, String> httpHeaders = new HashMap<>();

    public NSXRestClient(NSXConfig nsxConfig) {
        baseUrl = "https://" + nsxConfig.getHostname() + "/api/v1";
        principalIdentityName = nsxConfig.getPrincipalIdentityName();
        principalIdentityNode = nsxConfig.getPrincipalIdentityNode();
        principalIdentityRole = nsxConfig.getPrincipalIdentityRole();
        verifySslCertificate = nsxConfig.isVerifySslCertificate();
        // The password is decrypted once here and kept only inside the encoded Authorization
        // header.
        initializeHttpHeaders(nsxConfig.getUsername(), nsxConfig.decryptedPassword());
    }

    private void initializeHttpHeaders(String username, String password) {
        String auth = username + ":" + password;
        // Encodes "user:pass" as US-ASCII bytes and then Base64; characters outside ASCII are
        // replaced by '?' before encoding.
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(Charset.forName("US-ASCII")));
        String authHeader = "Basic " + encodedAuth;
        httpHeaders.put("Accept", "application/json; charset=utf-8");
        httpHeaders.put("Content-Type", "application/json; charset=utf-8");
        httpHeaders.put("Authorization", authHeader);
    }

    private boolean isSucceeded(int statusCode) {
        return successStatuses.contains(statusCode);
    }

    public void test() throws Exception {
        // The GET carries no body and serves only as a connectivity and credential check.
        UrlConnectionManager.HTTPResponse response = UrlConnectionManager.doHttpRequest(
                baseUrl + CERTIFICATES_URL,
                UrlConnectionManager.RequestType.GET,
                null,
                httpHeaders,
                verifySslCertificate
        );
            if (isSucceeded(response.responseCode)) {
                logger.debug("Successfully connected to NSX Manager");
            } else {
                // The status code and response body go into the message so the caller can see why
                // the connection failed.
                throw new Exception("Failed to connect to NSX Manager. Response :" + response.responseCode + " - " + response.responseString);
        }
    }

    public void sendData(NSXDataChunk dataChunk) {
        // The size is read before the try block so both failure messages can report it.
        int dataChunkSize = dataChunk.getLogin_logout_events().size();
        try {
            UrlConnectionManager.HTTPResponse response = UrlConnectionManager.doHttpRequest(
                    baseUrl + LOGIN_LOGOUT_EVENTS_URL,
                    UrlConnectionManager.RequestType.POST,
                    mapper.writeValueAsString(dataChunk),
                    httpHeaders,
                    verifySslCertificate
            );
            if (isSucceeded(response.responseCode)) {
                logger.debug("Successfully sent data chunk of size " + dataChunkSize);
            } else {
                logger.error("Failed to send data chunk of size " + dataChunkSize + " to NSX Manager. Response:  " +
                        response.responseCode + " - " + response.responseString);
            }

        } catch (Exception e) {
            // Every exception is logged and swallowed, so the caller gets no signal that the chunk
            // was lost.
            logger.error("Failed to send data chunk of size " + dataChunkSize + " to NSX Manager."+ e.getLocalizedMessage());
        }
    }

    private StringEntity getLICertificate() throws Exception {
        // Get the LI Cassandra Controller certificate and strip new line characters
        File certFile = CassandraServerController.getCassandraCqlshCaCertFile();
        String cert = FileUtils.readFileToString(certFile, "UTF-8");
        // The regex removes line feeds, leaving the PEM on one line. The next two replaces insert
        // the two characters backslash and n, which JSON decodes back into newlines after BEGIN
        // and before END.
        cert = cert.replaceAll("\\n", "");
        cert = cert.replace("-----BEGIN CERTIFICATE-----", "-----BEGIN CERTIFICATE-----\\n");
        cert = cert.replace("-----END CERTIFICATE-----", "\\n-----END CERTIFICATE-----");
        // The body is built by concatenation, so the certificate text must contain no quote or
        // backslash beyond the ones inserted above.
        return new StringEntity("{\"pem_encoded\":\"" + cert + "\"}");
    }

    private void saveCertificateId(CloseableHttpResponse response) throws Exception {
        // Reads the whole response entity as a string before parsing it as JSON.
        String responseJson = EntityUtils.toString(response.getEntity());
        JSONObject jsonObject = new JSONObject(responseJson);
        // "results" is read as an array. Only the first entry's id is
        // kept, and an empty array makes getJSONObject(0) throw.
        JSONArray jsonArray = jsonObject.getJSONArray("results");
        certificateId = jsonArray.getJSONObject(0).getString("id");
    }

    public void registerLIInNSX() throws Exception {
        if (StringUtils.empty(certificateId)) {
        }
        if (!StringUtils.empty(certificateId)) {
        }
    }
}
