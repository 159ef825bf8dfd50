/*
 * Sends HTTPS requests to an identity service's login, OAuth token, OAuth client, system-info and
 * SCIM Users/Groups endpoints, and turns the JSON replies into ResponseType objects. Every public
 * method follows the same path: build a URL with NetUtils.httpsURL under
 * Constants.getRootPath(tenant), fill a header map, call UrlConnectionManager.doHttpRequest,
 * compare the status code with the single expected value (or pair of values), then parse the body
 * with JsonUtils. An unexpected status goes to throwRequestFailureException and a body that fails
 * to parse goes to throwJsonFormatException; both always throw. All requests read the one static
 * verifySslCertificate flag. Authorization comes from three sources: a session token with the HZN
 * type, the client id and secret as Basic, or the client's access token as Bearer.
 */
package com.vmware.loginsight.aaa.vidm.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.aaa.vidm.OAuthClient;
import com.vmware.loginsight.aaa.vidm.OAuthClientRequest;
import com.vmware.loginsight.aaa.vidm.commons.Constants;
import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.aaa.vidm.commons.ResponseType;
import com.vmware.loginsight.aaa.vidm.utils.exception.RequestFailureException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;

public class Requester {
    private static final Logger logger = CustomLogger.getLogger(Requester.class);

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_AUTHORIZATION = "Authorization";

    private static final String UNEXPECTED_RESPONSE_MESSAGE = "Received unexpected response from VMware Identity Manager instance. Domain : %s";

    /**
     * Process-wide setting passed to every doHttpRequest call in this class; it starts as true and
     * changes only through setVerifySslCertificate.
     */
    private static boolean verifySslCertificate = true;

    /**
     * Changes certificate checking for every later request from any caller, because the flag is
     * static and shared.
     */
    public static void setVerifySslCertificate(boolean verifySslCertificate) {
        Requester.verifySslCertificate = verifySslCertificate;
    }

    /**
     * Posts a username and password to the system login endpoint. Only status 200 counts as
     * success, and the body is parsed as a LoginResponse; any other status throws
     * RequestFailureException.
     */
    public static ResponseType.LoginResponse loginAPI(String hostname, int port, String tenant, String username,
            String password)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        // The JSON body is assembled by String.format, so each value passes through escapeJson to
        // keep quotes or backslashes from ending the literal early. A null username becomes
        // "username": "null". issueToken is sent as the string "true", not as a boolean.
        String body = String.format("{\"username\": \"%s\", \"password\": \"%s\",\"issueToken\": \"true\"}",
                escapeJson(username), escapeJson(password));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_CONTENT_TYPE, "application/json");
        headers.put(HEADER_ACCEPT, "application/json; charset=utf-8");
        // The path is the tenant root path joined by "/" to the fixed login path, giving
        // "<root>/API/1.0/REST/auth/system/login".
        String url = NetUtils.httpsURL(hostname, port, String.format("%s/%s", Constants.getRootPath(tenant),
                "API/1.0/REST/auth/system/login"));

        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(url, UrlConnectionManager.RequestType.POST, body, headers, verifySslCertificate);
        if (200 == response.responseCode) {
            try {
                return JsonUtils
                        .parseBody(ResponseType.LoginResponse.class, response.responseString);
            } catch (JsonProcessingException e) {
                // throwJsonFormatException always throws, so this return is never reached at run
                // time; Java still requires it. The context message passes a null client id, so it
                // carries no "Client ID" part.
                throwJsonFormatException(response.responseString, getUnexpectedResponseString(hostname, null));
                return null;
            }
        } else {
            throwRequestFailureException(response, getUnexpectedResponseString(hostname, null));
        }
        return null;
    }

    /**
     * Being static synchronized, this method locks Requester.class. It therefore never runs at the
     * same time as deleteOAuthClient. The request object is serialized by
     * JsonUtils.objectToJsonString. Only 201 Created is accepted, and the reply body is parsed
     * back into a new OAuthClientRequest.
     */
    public static synchronized OAuthClientRequest createOAuthClient(String hostname, int port, String tenant,
            String sessionToken, OAuthClientRequest clientRequest)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {

        String url = NetUtils.httpsURL(hostname, port, String.format("%s/%s", Constants.getRootPath(tenant),
                "jersey/manager/api/oauth2clients"));

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_CONTENT_TYPE, "application/vnd.vmware.horizon.manager.oauth2client+json");
        headers.put(HEADER_ACCEPT, "application/vnd.vmware.horizon.manager.oauth2client+json");
        // Authorization header value is the HZN type text, one space, then the session token, for
        // example "<HZN> abc123".
        headers.put(HEADER_AUTHORIZATION, Constants.AuthorizationTypes.HZN.getValue() + " " + sessionToken);

        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(url, UrlConnectionManager.RequestType.POST,
                        JsonUtils.objectToJsonString(clientRequest), headers, verifySslCertificate);
        if (201 == response.responseCode) {
            try {
                return JsonUtils.parseBody(OAuthClientRequest.class, response.responseString);
            } catch (JsonProcessingException e) {
                throwJsonFormatException(response.responseString,
                        getUnexpectedResponseString(hostname, clientRequest.getClientId()));
                return null;
            }
        } else {
            throwRequestFailureException(response, getUnexpectedResponseString(hostname, clientRequest.getClientId()));
        }
        return null;
    }

    /**
     * Deletes one OAuth client by appending clientId as an extra path segment after the clients
     * path. It sends no body and shares the class lock with createOAuthClient.
     */
    public static synchronized void deleteOAuthClient(String hostname, int port, String tenant, String sessionToken,
            String clientId)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        String url = NetUtils.httpsURL(hostname, port, String.format("%s/%s/%s", Constants.getRootPath(tenant), "jersey/manager/api/oauth2clients",
                clientId));

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_CONTENT_TYPE, "application/vnd.vmware.horizon.manager.oauth2client+json");
        headers.put(HEADER_ACCEPT, "application/vnd.vmware.horizon.manager.oauth2client+json");
        headers.put(HEADER_AUTHORIZATION,
                Constants.AuthorizationTypes.HZN.getValue() + " " + sessionToken);

        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(url, UrlConnectionManager.RequestType.DELETE, null, headers, verifySslCertificate);
        // Both 204 No Content and 200 OK count as success; any other status throws, and success
        // returns nothing.
        if (HttpURLConnection.HTTP_NO_CONTENT != response.responseCode && HttpURLConnection.HTTP_OK != response.responseCode) {
            throwRequestFailureException(response, getUnexpectedResponseString(hostname, clientId));
        }
    }

    /**
     * Exchanges an authorization code for an access token. The grant type, code and redirect URI
     * all travel in the query string built by getWebCodeValidationUrl. The body is null, and the
     * client authenticates with Basic credentials made from its id and secret. Only 200 is
     * accepted.
     */
    public static ResponseType.AccessTokenResponse retrieveWebCodeAccessToken(String hostname, int port, String tenant,
            String webCode, OAuthClient client)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        String url = getWebCodeValidationUrl(webCode, hostname, port, tenant, client);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_CONTENT_TYPE, "application/vnd.vmware.horizon.manager.oauth2client+json");
        headers.put(HEADER_ACCEPT, "application/vnd.vmware.horizon.manager.oauth2client+json");
        headers.put(HEADER_AUTHORIZATION, getBasicAuthHeader(client));
        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(url, UrlConnectionManager.RequestType.POST, null, headers, verifySslCertificate);
        if (HttpURLConnection.HTTP_OK == response.responseCode) {
            try {
                return JsonUtils.parseBody(ResponseType.AccessTokenResponse.class, response.responseString);
            } catch (JsonProcessingException e) {
                throwJsonFormatException(response.responseString,
                        getUnexpectedResponseString(hostname, client.getClientId()));
                return null;
            }
        } else {
            throwRequestFailureException(response, getUnexpectedResponseString(hostname, client.getClientId()));
        }
        return null;
    }

    /**
     * Client-credentials token request: the grant type is in the query string, the body is null,
     * and only the Authorization header is set, with no Content-Type or Accept. Only 200 is
     * accepted.
     */
    public static ResponseType.AccessTokenResponse retrieveOAuthAccessToken(String hostname, int port, String tenant,
            OAuthClient client)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        String url = getOAuthTokenRetrieveUrl(hostname, port, tenant);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_AUTHORIZATION, getBasicAuthHeader(client));
        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(url, UrlConnectionManager.RequestType.POST, null, headers, verifySslCertificate);
        if (HttpURLConnection.HTTP_OK == response.responseCode) {
            try {
                return JsonUtils.parseBody(ResponseType.AccessTokenResponse.class, response.responseString);
            } catch (JsonProcessingException e) {
                throwJsonFormatException(response.responseString,
                        getUnexpectedResponseString(hostname, client.getClientId()));
                return null;
            }
        } else {
            throwRequestFailureException(response, getUnexpectedResponseString(hostname, client.getClientId()));
        }
        return null;
    }

    /**
     * Looks up a user through a SCIM Users filter on userName, adding domain when one is given,
     * with the client's access token as Bearer. The host and port come from the config, not from
     * parameters.
     */
    public static ResponseType.UserInfoResponse getUserInfo(String userName, String userDomain, OAuthClient client,
            VIDMAuthenticationConfig config)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        String url = getUserInfoUrl(userName, userDomain, config.getAuthVIDMDomain(), config.getVidmPort(),
                config.getAuthVIDMTenant());
        UrlConnectionManager.HTTPResponse response = getUserInfoQueryResult(url, client, config);
        String errorMessage = getUnexpectedResponseString(config.getAuthVIDMDomain(), client.getClientId());
        if (HttpURLConnection.HTTP_OK == response.responseCode) {
            String json = response.responseString;
            try {
                return JsonUtils.parseBody(ResponseType.UserInfoResponse.class, json);
            } catch (JsonProcessingException e) {
                throwJsonFormatException(response.responseString, errorMessage);
                return null;
            }
        } else {
            throwRequestFailureException(response, errorMessage);
        }
        return null;
    }

    /**
     * Asks the token endpoint for a password grant to test the user's credentials, using form
     * encoding and Basic client authentication. A non-200 status throws. A 200 reply yields TRUE
     * only when its access_token node is not JSON null; in every other case the result is null,
     * never FALSE.
     */
    public static Boolean validateCredentials(String userName, String userDomain, String password,
            OAuthClient client, VIDMAuthenticationConfig config)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        String url = getValidateCredentialsUrl(userName, userDomain, config.getAuthVIDMDomain(), config.getVidmPort(),
                config.getAuthVIDMTenant());
        // Each value is form-encoded, and a null becomes the text "null". For example, user "a b",
        // password "p&q" and a null domain give "username=a+b&password=p%26q&domain=null".
        String requestBody = "username=" + encodeFormValue(userName) + "&password=" + encodeFormValue(password)
                + "&domain=" + encodeFormValue(userDomain);
        UrlConnectionManager.HTTPResponse response = postUserCredentialsValidation(url, requestBody, client, config);
        String errorMessage = getUnexpectedResponseString(config.getAuthVIDMDomain(), client.getClientId());
        if (HttpURLConnection.HTTP_OK == response.responseCode) {
            String json = response.responseString;
            JsonNode responseBody = JsonUtils.getJson(json);
            JsonNode accessToken = responseBody.get("access_token");
            if (!accessToken.isNull() && accessToken.toString().length() > 0) {
                return true;
            }
        } else {
            throwRequestFailureException(response, errorMessage);
        }
        // Reached only after a 200 reply whose token check failed, because the non-200 branch has
        // already thrown.
        return null;
    }

    /**
     * Filters SCIM Users by exact id and hands the result to the shared getUserInfoResponse
     * handler.
     */
    public static ResponseType.UserInfoResponse getUserInfoById(String userId, OAuthClient client,
            VIDMAuthenticationConfig config)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        String url = getUserInfoUrl(userId, config.getAuthVIDMDomain(), config.getVidmPort(),
                config.getAuthVIDMTenant());
        return getUserInfoResponse(client, config, url);
    }

    /**
     * Uses the SCIM "sw" (starts with) operator on userName, combined with an exact domain match,
     * then reuses the shared handler.
     */
    public static ResponseType.UserInfoResponse getUserInfoByPrefix(String prefix, String userDomain, OAuthClient client,
            VIDMAuthenticationConfig config)
            throws CustomCertificateException, RequestFailureException, MalformedURLException {
        String url = getUserInfoByPrefixUrl(prefix, userDomain, config.getAuthVIDMDomain(), config.getVidmPort(),
                config.getAuthVIDMTenant());
        return getUserInfoResponse(client, config, url);
    }

    /**
     * Shared by both id and prefix lookups: it issues a Bearer GET, accepts only 200, and parses
     * the body as a UserInfoResponse. The error context names the config's domain and the client's
     * id.
     */
    private static ResponseType.UserInfoResponse getUserInfoResponse(OAuthClient client,
            VIDMAuthenticationConfig config, String url)
            throws CustomCertificateException, RequestFailureException {
        UrlConnectionManager.HTTPResponse response = getUserInfoQueryResult(url, client, config);
        String errorMessage = getUnexpectedResponseString(config.getAuthVIDMDomain(), client.getClientId());
        if (HttpURLConnection.HTTP_OK == response.responseCode) {
            try {
                return JsonUtils.parseBody(ResponseType.UserInfoResponse.class, response.responseString);
            } catch (JsonProcessingException e) {
                throwJsonFormatException(response.responseString, errorMessage);
                return null;
            }
        } else {
            throwRequestFailureException(response, errorMessage);
        }
        return null;
    }

    /**
     * Builds the Bearer header inline rather than through getUserInfoQueryResult, then GETs a SCIM
     * Groups filter that requires both displayName and domain to match exactly.
     */
    public static ResponseType.GroupInfoResponse getGroupInfo(String groupName, String groupDomain, OAuthClient client,
            VIDMAuthenticationConfig config)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        Map<String, String> headers = new HashMap<String, String>();
        String authHeader = Constants.AuthorizationTypes.BEARER.getValue() + " " + client.getAccessToken();
        headers.put(HEADER_AUTHORIZATION, authHeader);
        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(getGroupInfoUrl(groupName, groupDomain, config.getAuthVIDMDomain(), config.getVidmPort(),
                        config.getAuthVIDMTenant()),
                        UrlConnectionManager.RequestType.GET, null, headers, verifySslCertificate);
        return getGroupInfoResponse(client, config, response);
    }

    /**
     * The same flow as getGroupInfo, but it filters Groups by exact id.
     */
    public static ResponseType.GroupInfoResponse getGroupInfoById(String groupId, OAuthClient client,
            VIDMAuthenticationConfig config)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        Map<String, String> headers = new HashMap<String, String>();
        String authHeader = Constants.AuthorizationTypes.BEARER.getValue() + " " + client.getAccessToken();
        headers.put(HEADER_AUTHORIZATION, authHeader);
        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(getGroupInfoByIdUrl(groupId, config.getAuthVIDMDomain(), config.getVidmPort(),
                        config.getAuthVIDMTenant()),
                        UrlConnectionManager.RequestType.GET, null, headers, verifySslCertificate);
        return getGroupInfoResponse(client, config, response);
    }

    /**
     * Supplies the error context from the config domain and the client's own id, then delegates to
     * the two-argument overload.
     */
    private static ResponseType.GroupInfoResponse getGroupInfoResponse(OAuthClient client,
            VIDMAuthenticationConfig config, UrlConnectionManager.HTTPResponse response)
            throws RequestFailureException {
        String errorMessage = getUnexpectedResponseString(config.getAuthVIDMDomain(), client.getClientId());
        return getGroupInfoResponse(response, errorMessage);
    }

    /**
     * The common end point for every group lookup: 200 is parsed as a GroupInfoResponse, and
     * anything else throws with the given context.
     */
    private static ResponseType.GroupInfoResponse getGroupInfoResponse(UrlConnectionManager.HTTPResponse response,
            String errorMessage) throws RequestFailureException {
        if (HttpURLConnection.HTTP_OK == response.responseCode) {
            try {
                return JsonUtils.parseBody(ResponseType.GroupInfoResponse.class, response.responseString);
            } catch (JsonProcessingException e) {
                throwJsonFormatException(response.responseString, errorMessage);
                return null;
            }
        } else {
            throwRequestFailureException(response, errorMessage);
        }
        return null;
    }

    /**
     * Prefix search on displayName with "sw" plus an exact domain. Unlike the other group lookups,
     * its error context takes the client id from config.getAuthVIDMClientId() rather than from the
     * client object.
     */
    public static ResponseType.GroupInfoResponse getGroupInfoByPrefix(String groupPrefix, String groupDomain,
            OAuthClient client,
            VIDMAuthenticationConfig config)
            throws RequestFailureException, CustomCertificateException, MalformedURLException {
        Map<String, String> headers = new HashMap<String, String>();
        String authHeader = Constants.AuthorizationTypes.BEARER.getValue() + " " + client.getAccessToken();
        headers.put(HEADER_AUTHORIZATION, authHeader);
        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(getGroupInfoByPrefixUrl(groupPrefix, groupDomain, config.getAuthVIDMDomain(),
                        config.getVidmPort(), config.getAuthVIDMTenant()),
                        UrlConnectionManager.RequestType.GET, null, headers, verifySslCertificate);
        String errorMessage = getUnexpectedResponseString(config.getAuthVIDMDomain(), config.getAuthVIDMClientId());
        return getGroupInfoResponse(response, errorMessage);
    }

    /**
     * Reads the system-info endpoint using a session token. A non-200 status throws, but a 200
     * body that fails to parse does not throw.
     */
    public static ResponseType.VersionInfoResponse getVIDMVersion(String hostname, int port, String tenant,
            String sessionToken)
            throws CustomCertificateException, RequestFailureException, MalformedURLException {
        String url = NetUtils.httpsURL(hostname, port, String.format("%s/%s", Constants.getRootPath(tenant),
                "jersey/manager/api/systeminfo"));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_ACCEPT, "application/vnd.vmware.horizon.manager.service.info+json");
        headers.put(HEADER_AUTHORIZATION, Constants.AuthorizationTypes.HZN.getValue() + " " + sessionToken);
        UrlConnectionManager.HTTPResponse response = UrlConnectionManager
                .doHttpRequest(url, UrlConnectionManager.RequestType.GET, null, headers, verifySslCertificate);
        String errorMessage = getUnexpectedResponseString(hostname, null);
        if (HttpURLConnection.HTTP_OK == response.responseCode) {
            try {
                return JsonUtils.parseBody(ResponseType.VersionInfoResponse.class, response.responseString);
            } catch (JsonProcessingException e) {
                logger.warn(
                        "VMware Identity Manager version. Could not parse version info response: " + response.responseString);
                // On a parse failure it logs a warning and returns a default-constructed
                // VersionInfoResponse, so callers receive an object whose fields were never filled
                // from the reply.
                return new ResponseType.VersionInfoResponse();
            }
        } else {
            throwRequestFailureException(response, errorMessage);
        }
        return null;
    }

    /**
     * Performs a GET with only a Bearer header built from the client's current access token; no
     * Accept or Content-Type header is sent.
     */
    private static UrlConnectionManager.HTTPResponse getUserInfoQueryResult(String url, OAuthClient client,
            VIDMAuthenticationConfig config)
            throws CustomCertificateException {
        Map<String, String> headers = new HashMap<String, String>();
        String authHeader = Constants.AuthorizationTypes.BEARER.getValue() + " " + client.getAccessToken();
        headers.put(HEADER_AUTHORIZATION, authHeader);
        return UrlConnectionManager.doHttpRequest(url, UrlConnectionManager.RequestType.GET, null, headers,
                verifySslCertificate);
    }

    /**
     * POSTs an already-encoded form body with Basic client authentication and the form-urlencoded
     * content type.
     */
    private static UrlConnectionManager.HTTPResponse postUserCredentialsValidation(String url, String requestBody,
            OAuthClient client, VIDMAuthenticationConfig config)
            throws CustomCertificateException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_AUTHORIZATION, getBasicAuthHeader(client));
        headers.put(HEADER_CONTENT_TYPE, "application/x-www-form-urlencoded");
        return UrlConnectionManager.doHttpRequest(url, UrlConnectionManager.RequestType.POST, requestBody, headers,
                verifySslCertificate);
    }

    /**
     * Produces the Basic type text, one space, then Base64 of "id:secret" encoded with the
     * platform default charset. For example, id "app" and secret "s3" give "app:s3", which encodes
     * to "YXBwOnMz".
     */
    private static String getBasicAuthHeader(OAuthClient client) {
        return Constants.AuthorizationTypes.BASIC.getValue() + " "
                + Base64.encodeBase64String(
                        ((client.getClientId()) + ":" + client.getSecret())
                                .getBytes());
    }

    // Escapes a value for use inside a JSON string literal; null is kept as the text "null".
    private static String escapeJson(String value) {
        // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
        // quotes. That is why every caller wraps the result in \"%s\".
        return value == null ? "null" : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    // URL-encodes a value for a form body; null is kept as the text "null".
    private static String encodeFormValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw, unencoded value. Java platforms are required to support
            // UTF-8, so this branch is not expected to run.
            return String.valueOf(value);
        }
    }

    /**
     * Produces "<root>/API/1.0/oauth2/token?grant_type=<client-credentials value>" on the given
     * host and port.
     */
    private static String getOAuthTokenRetrieveUrl(String hostname, int port, String tenant)
            throws MalformedURLException {
        return NetUtils.httpsURL(hostname, port,
                String.format("%s/%s?grant_type=%s", Constants.getRootPath(tenant), "API/1.0/oauth2/token", Constants.AuthGrantTypes.CLIENT_CREDENTIALS.getValue()));
    }

    /**
     * Builds an authorize URL with response_type=code. The client id and redirect URL come from
     * the config and are inserted into the query exactly as stored.
     */
    public static String getLoginUrl(VIDMAuthenticationConfig config) throws MalformedURLException {
        return NetUtils.httpsURL(config.getAuthVIDMDomain(), config.getVidmPort(),
                String.format("%s/auth/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s",
                        Constants.getRootPath(config.getAuthVIDMTenant()), config.getAuthVIDMClientId(),
                        config.getAuthVIDMRedirectUrl()));
    }

    /**
     * Picks one of two filter shapes depending on whether StringUtils.empty reports the domain as
     * empty. For example, "user1" with domain "corp" gives userName eq "user1" and domain eq
     * "corp", while an empty domain leaves only the userName clause.
     */
    protected static String getUserInfoUrl(String userName, String userDomain, String vIDMHostname, int port,
            String tenant)
            throws MalformedURLException {
        String url = null;
        if (StringUtils.empty(userDomain)) {
            url = getURLPathWithEncodedFilter(String.format("userName eq \"%s\"",
                    escapeJson(userName)), vIDMHostname, port, Constants.getRootPath(tenant), "jersey/manager/api/scim/Users");
        } else {
            url = getURLPathWithEncodedFilter(String.format("userName eq \"%s\" and domain eq \"%s\"",
                    escapeJson(userName), escapeJson(userDomain)), vIDMHostname, port, Constants.getRootPath(tenant), "jersey/manager/api/scim/Users");
        }
        return url;
    }

    /**
     * Always returns the token endpoint with grant_type=password fixed in the query; the
     * credentials themselves travel in the form body that validateCredentials builds.
     */
    protected static String getValidateCredentialsUrl(String userName, String userDomain, String vIDMHostname,
            int port, String tenant)
            throws MalformedURLException {
        return getURLPath(vIDMHostname, port, Constants.getRootPath(tenant),
                "API/1.0/oauth2/token?grant_type=password");
    }

    /**
     * Exact-id filter on SCIM Users, for example id eq "42".
     */
    protected static String getUserInfoUrl(String userId, String vIDMHostname, int port, String tenant)
            throws MalformedURLException {
        return getURLPathWithEncodedFilter(String.format("id eq \"%s\"",
                escapeJson(userId)), vIDMHostname, port, Constants.getRootPath(tenant), "jersey/manager/api/scim/Users");
    }

    /**
     * The "sw" operator matches names that start with the prefix, and the domain must still match
     * exactly.
     */
    protected static String getUserInfoByPrefixUrl(String userPrefix, String userDomain, String hostname, int port,
            String tenant)
            throws MalformedURLException {
        return getURLPathWithEncodedFilter(String
                .format("userName sw \"%s\" and domain eq \"%s\"", escapeJson(userPrefix), escapeJson(userDomain)), hostname, port, Constants.getRootPath(tenant), "jersey/manager/api/scim/Users");
    }

    /**
     * Exact match on both group displayName and domain.
     */
    protected static String getGroupInfoUrl(String groupName, String groupDomain, String hostname, int port,
            String tenant)
            throws MalformedURLException {
        return getURLPathWithEncodedFilter(String.format("displayName eq \"%s\" and domain eq \"%s\"",
                escapeJson(groupName), escapeJson(groupDomain)), hostname, port, Constants.getRootPath(tenant), "jersey/manager/api/scim/Groups");
    }

    protected static String getGroupInfoByIdUrl(String groupId, String hostname, int port, String tenant)
            throws MalformedURLException {
        return getURLPathWithEncodedFilter(String.format("id eq \"%s\"",
                escapeJson(groupId)), hostname, port, Constants.getRootPath(tenant), "jersey/manager/api/scim/Groups");
    }

    /**
     * Group counterpart of getUserInfoByPrefixUrl: displayName must start with the prefix and the
     * domain must match exactly.
     */
    protected static String getGroupInfoByPrefixUrl(String groupPrefix, String groupDomain, String hostname, int port,
            String tenant) throws MalformedURLException {
        return getURLPathWithEncodedFilter(String
                .format("displayName sw \"%s\" and domain eq \"%s\"", escapeJson(groupPrefix), escapeJson(groupDomain)), hostname, port, Constants.getRootPath(tenant), "jersey/manager/api/scim/Groups");
    }

    /**
     * The grant type text is the enum constant's toString lowercased. The code and the client's
     * redirect URI are placed into the query as given.
     */
    protected static String getWebCodeValidationUrl(String webCode, String hostname, int port, String tenant,
            OAuthClient client)
            throws MalformedURLException {
        return NetUtils.httpsURL(hostname, port, String.format(
                "%s/%s?grant_type=%s&code=%s&redirect_uri=%s",
                Constants.getRootPath(tenant),
                "API/1.0/oauth2/token",
                Constants.AuthGrantTypes.AUTHORIZATION_CODE.toString().toLowerCase(),
                webCode, client.getRedirectUri()));
    }

    /**
     * The tenant parameter here already holds a root path, because every caller passes
     * Constants.getRootPath(tenant). The filter is form-encoded, so spaces become "+" and quotes
     * become %22. For example, id eq "42" becomes id+eq+%2242%22 and is appended as ?filter=.
     */
    protected static String getURLPathWithEncodedFilter(String filter, String hostname, int port, String tenant, String path)
            throws MalformedURLException {
        try {
            filter = URLEncoder.encode(filter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the request still goes out with the unencoded filter text.
            logger.warn(
                    "Could not encode VMware Identity Manager url. Using plain string instead. Query Filter: "
                            + filter);
        }
        return String.format("%s?filter=%s", getURLPath(hostname, port, tenant, path), filter);
    }

    protected static String getURLPath(String hostname, int port, String tenant, String path)
            throws MalformedURLException {
        // Joins the root path and the endpoint path with a single "/", then lets NetUtils.httpsURL
        // combine them with the host and port.
        return NetUtils.httpsURL(hostname, port, String.format("%s/%s", tenant, path));
    }

    /**
     * Always throws. The HTTP status is mapped through ResponseCode.fromValue. The body is first
     * parsed as a single-error shape, and then as a multi-error shape only when that result is
     * empty. If either parse throws, the detail text falls back to the raw body; error keeps
     * whatever value it held when the exception occurred.
     */
    private static void throwRequestFailureException(UrlConnectionManager.HTTPResponse response, String message)
            throws RequestFailureException {
        ResponseCode vidmResponseCode = ResponseCode.fromValue(response.responseCode);
        RequestFailureException.VIDMErrorBody error = null;
        String errorMessage = null;
        try {
            error = JsonUtils.parseBody(RequestFailureException.VIDMSingleErrorBody.class, response.responseString);
            if (error.isEmpty()) {
                error = JsonUtils.parseBody(RequestFailureException.VIDMMultiErrorBody.class, response.responseString);
            }
            errorMessage = error.asTextMessage();
        } catch (Exception ex) {
            errorMessage = response.responseString;
        }
        // The message has the form "<text mapped for the code> :: <error detail> <context>", for
        // example "<text> :: invalid token Received unexpected response ... Domain : host1.".
        String exMessage = ResponseCode.responseMessageMap.get(vidmResponseCode) + " :: " + errorMessage + " "
                + message;
        throw new RequestFailureException(vidmResponseCode, error, exMessage);
    }

    private static void throwJsonFormatException(String responseString, String message)
            throws RequestFailureException {
        // Unlike request failures, the mapped WRONG_JSON_FORMAT text is followed directly by the
        // context and then the raw body after " response:". The code is set after construction
        // because this constructor takes only the message.
        String exMessage = ResponseCode.responseMessageMap.get(ResponseCode.WRONG_JSON_FORMAT) + " " + message
                + " response:"
                + responseString;
        RequestFailureException ex = new RequestFailureException(exMessage);
        ex.setResponseCode(ResponseCode.WRONG_JSON_FORMAT);
        throw ex;
    }

    private static String getUnexpectedResponseString(String hostname, String clientID) {
        // For example, host "host1" with client id "c1" gives "...Domain : host1, Client ID :
        // c1.", and a null client id gives "...Domain : host1.".
        return String.format(UNEXPECTED_RESPONSE_MESSAGE, hostname)
                + (clientID == null ? "" : String.format(", Client ID : %s", clientID)) + ".";
    }
}
