/*
 * Builds the pieces of HTTP calls to vIDB and reads back their replies. It makes header maps for
 * Basic and Bearer auth, HTTPS URLs with an optional tenant, SCIM user and group search URLs
 * carrying a URL-encoded filter, and the request for a new OAuth client. Every search-URL method
 * builds its filter text, passes the tenant-specific endpoint through formatUrl, then joins both
 * in getEncodedUrl. Replies go through one shared Jackson mapper: parseResponse uses it for typed
 * reads, and logAndGetErrorMessage uses it to pull the message out of failed calls.
 */
package com.vmware.loginsight.aaa.vidb.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.aaa.vidb.VIDBOAuthClient;
import com.vmware.loginsight.aaa.vidb.common.Constants;
import com.vmware.loginsight.aaa.vidb.dto.ErrorCode;
import com.vmware.loginsight.aaa.vidb.dto.ErrorResponse;
import com.vmware.loginsight.aaa.vidb.dto.VIDBOAuthClientRequest;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;

public class RequestUtil {

    private static final Logger logger = CustomLogger.getLogger(RequestUtil.class);

    /**
     * Shared by every parse and serialize call in this class; it is configured once in the static
     * block below when the class loads, before any method can use it.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    static {
        // Lets replies carry fields that the target DTO lacks without failing the parse; only the
        // fields the DTO declares are filled.
        jsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * create authorization header with access token
     * @param accessToken for authorizing
     * @return Map<String, String>
     */
    public static Map<String, String> getBearerAuthHeader(String accessToken) {
        // A new mutable map is built on every call, so a caller can add more headers without
        // touching maps returned to other callers.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    /**
     * Basic header and Content-Type
     *
     * @return Map<String, String>
     */
    public static Map<String, String> getHeaders(VIDBOAuthClient authClient) {
        // Pairs the form-encoded content type with Basic credentials taken from the OAuth client's
        // id and secret; a new map is returned on each call.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Authorization", getBasicAuthHeader(authClient.getClientId(), authClient.getSecret()));
        return headers;
    }

    /**
     * Returns basic auth header value.
     *
     * @param username user name
     * @param password password
     * @return basic auth header value
     */
    public static String getBasicAuthHeader(String username, String password) {
        // Joins the two values with a colon and Base64-encodes the bytes. For example, username
        // "a" and password "b" give "a:b", which encodes to "YTpi", so the result is "Basic YTpi".
        String encodedCreds = Base64.encodeBase64String(String.format("%s:%s", username, password).getBytes());
        return "Basic " + encodedCreds;
    }

    /**
     * Create a fully qualified url by hostname port and endpoint.
     * @param hostname hostname
     * @param port port
     * @param tenant tenant name. if exists, set as value of the special %s place holder in endpoint.
     * @param endpoint endpoint
     * @return String
     * @throws VIDBCustomException VIDB error
     */
    public static String formatUrl(String hostname, int port, String tenant, String endpoint)
        throws VIDBCustomException {
        // The tenant fills the %s in the endpoint only when one is given. For example, tenant "t1"
        // turns "/usergroup/t/%s/scim/v2/Groups" into "/usergroup/t/t1/scim/v2/Groups"; otherwise
        // the endpoint is used unchanged.
        if (StringUtils.notEmpty(tenant)) {
            endpoint = String.format(endpoint, tenant);
        }
        try {
            return NetUtils.httpsURL(hostname, port, endpoint);
        } catch (MalformedURLException ex) {
            // The underlying cause is only logged; callers get a BAD_REQUEST VIDBCustomException
            // with a generic message.
            logger.error("Malformed URL Exception - hostname: {}, port: {}, tenant: {}, endpoint: {} {}", hostname, port, tenant, endpoint, ex.getMessage());
            throw new VIDBCustomException(ErrorCode.BAD_REQUEST, "Malformed URL");
        }
    }

    /**
     * search group url in vidb
     * @param groupPrefix group prefix name
     * @param groupDomain group domain name
     * @param config vidb authentication configuration
     * @return search group url
     * @throws VIDBCustomException VIDB error
     */
    public static String getSearchGroupUrl(String groupPrefix, String groupDomain,
                                           VIDBAuthenticationConfig config) throws VIDBCustomException {
        // The sw operator matches groups whose display name starts with the prefix, limited to one
        // domain; the result is the Groups endpoint with this filter as its query.
        String filter = String.format("displayName sw \"%s\" and domain eq \"%s\"", groupPrefix, groupDomain);
        return getEncodedUrl(filter, formatUrl(config.getHostname(), config.getPort(),
                config.getTenant(), "/usergroup/t/%s/scim/v2/Groups"));
    }

    /**
     * vidb user group url for retrieve exact group information
     * @param groupName group name
     * @param groupDomain group domain name
     * @param config vidb authentication configuration
     * @return exact group information url
     * @throws VIDBCustomException VIDB error
     */
    public static String getGroupInfoUrl(String groupName, String groupDomain, VIDBAuthenticationConfig config)
        throws VIDBCustomException {
        // Same endpoint as the prefix search, but eq requires an exact display-name match within
        // the domain.
        String filter = String.format("displayName eq \"%s\" and domain eq \"%s\"", groupName, groupDomain);
        return getEncodedUrl(filter, formatUrl(config.getHostname(), config.getPort(),
                config.getTenant(), "/usergroup/t/%s/scim/v2/Groups"));
    }

    /**
     * vidb url for search user by the user name and domain name
     * @param userName user name
     * @param userDomain user domain name
     * @param config vidb configuration
     * @return user retrieve url
     * @throws VIDBCustomException VIDB error
     */
    public static String getSearchUserUrl(String userName, String userDomain, VIDBAuthenticationConfig config)
        throws VIDBCustomException {
        // An empty domain drops the domain clause, so the search matches the user name across all
        // domains.
        String filter = StringUtils.empty(userDomain)
                ? String.format("userName eq \"%s\"", escapeFilterValue(userName))
                : String.format("userName eq \"%s\" and domain eq \"%s\"", escapeFilterValue(userName), escapeFilterValue(userDomain));
        return getEncodedUrl(filter, formatUrl(config.getHostname(), config.getPort(),
                config.getTenant(), "/usergroup/t/%s/scim/v2/Users"));
    }

    /**
     * Escapes backslashes and double quotes so the value stays inside its quoted filter string.
     */
    private static String escapeFilterValue(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * vidb user group url for searching user information
     * @param prefix user name prefix
     * @param userDomain user domain name
     * @param config vidb authentication configuration
     * @return user info url
     * @throws VIDBCustomException VIDB error
     */
    public static String getUserNamesByPrefixUrl(String prefix,String userDomain, VIDBAuthenticationConfig config)
        throws VIDBCustomException {
        // Unlike getSearchUserUrl, the domain clause is always part of this filter, whatever
        // userDomain holds.
        String filter = String.format("userName sw \"%s\" and domain eq \"%s\"", escapeFilterValue(prefix), escapeFilterValue(userDomain));

        return getEncodedUrl(filter, formatUrl(config.getHostname(), config.getPort(),
                config.getTenant(), "/usergroup/t/%s/scim/v2/Users"));
    }

    /**
     * Only the filter is encoded, not the base URL. URLEncoder turns spaces into '+' and quotes
     * into %22, so userName eq "bob" becomes userName+eq+%22bob%22 after "?filter=".
     */
    private static String getEncodedUrl(String filter, String url) {
        try {
            filter = URLEncoder.encode(filter, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported unsupported, the raw filter text is appended to the URL as it
            // stands.
            logger.warn("Could not encode vIDB search url. " +
                    "Using plain string instead. " +
                    "Query Filter: " + filter);
        }
        return String.format("%s?filter=%s", url, filter);
    }

    /**
     * parse a {@link UrlConnectionManager.HTTPResponse} to specific response type
     *
     * @param response     {@link UrlConnectionManager.HTTPResponse}
     * @param responseType type of response. should be serialized and deserialized by jackson
     * @param <T>          return type
     *
     * @return response obj after deserialization
     *
     * @throws VIDBCustomException VIDB error
     */
    public static <T> T parseResponse(UrlConnectionManager.HTTPResponse response, Class<T> responseType)
        throws VIDBCustomException {

        try {
            // Malformed JSON and argument errors from Jackson both become a WRONG_JSON_FORMAT
            // VIDBCustomException, after the raw body has been logged.
            return jsonMapper.readValue(response.responseString, responseType);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            logger.error("Wrong JSON format in response {} {}", response.responseString, e.getMessage());
            throw new VIDBCustomException(ErrorCode.WRONG_JSON_FORMAT, "Wrong JSON format in response");
        }
    }

    /**
     * A serialization failure surfaces as an unchecked RuntimeException wrapping the Jackson
     * error, so callers declare no checked exception.
     */
    public static String objectToJsonString(Object obj) {
        try {
            return jsonMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            logger.error("Wrong format {}", obj);
            throw new RuntimeException(e);
        }
    }

    /**
     * If the http response fails (not 2xx response code), try log the response/error message.
     * @param response response
     * @return error message
     * @throws VIDBCustomException when parsing failed
     */
    public static String logAndGetErrorMessage(UrlConnectionManager.HTTPResponse response) throws VIDBCustomException {
        // For an unknown response code or HTTP 408, the body is logged and returned as-is, with no
        // JSON parsing. Any other code is read as an ErrorResponse, and a body that is not valid
        // JSON makes this method throw WRONG_JSON_FORMAT instead of returning.
        if (isUnknownOrRequestTimeout(response)) {
            logger.error("Received Error response from vIDB {}", response.responseString);
            return response.responseString;
        }
        ErrorResponse errorResponse = RequestUtil.parseResponse(response, ErrorResponse.class);
        logger.error("Received Error response from vIDB {}", errorResponse);
        return errorResponse.getErrorMessage();
    }

    /**
     * construct a oauth client request with expected fields
     * @param redirectUri redirect uri of the client
     * @return {@link VIDBOAuthClientRequest}
     */
    public static VIDBOAuthClientRequest prepareOAuthClientRequest(String redirectUri) {
        VIDBOAuthClientRequest request = new VIDBOAuthClientRequest();
        // A random UUID becomes the client id, so every call produces a request for a distinct
        // client.
        String clientId = UUID.randomUUID().toString();
        request.setClientId(clientId);
        // The request asks for every scope and every grant type the constants define.
        request.setScope(Constants.OAuthScopes.getAllScopeValues());
        request.setGrantTypes(Constants.AuthGrantTypes.getAllAuthGrantTypes());
        // Token lifetimes and the rotation flag are fixed values; only the redirect URI changes
        // between calls.
        request.setAccessTokenTTL(10080);
        request.setRefreshTokenTTL(525600);
        request.setRefreshTokenIdleTTL(525600);
        request.setRotateSecret(false);
        List<String> redirectUriList = new ArrayList<>();
        redirectUriList.add(redirectUri);
        request.setRedirectUri(redirectUriList);
        // Both tenant-admin rule sets are attached, with the read-only one first.
        List<String> ruleSetList = new ArrayList<>();
        ruleSetList.add(Constants.RuleSetEnum.READ_ONLY_TENANT_ADMIN.getValue());
        ruleSetList.add(Constants.RuleSetEnum.TENANT_ADMIN.getValue());
        request.setRuleSetNames(ruleSetList);
        return request;
    }

    /**
     * Matches whatever code ErrorCode.UNKNOWN carries, and 408, the HTTP Request Timeout status.
     */
    private static boolean isUnknownOrRequestTimeout(UrlConnectionManager.HTTPResponse response) {
        return response.responseCode == ErrorCode.UNKNOWN.getValue() ||
            response.responseCode == 408;
    }
}
