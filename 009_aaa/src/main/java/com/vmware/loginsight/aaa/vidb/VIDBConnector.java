/*
 * Connects to a vIDB identity broker over HTTPS for configuration checks, OAuth client setup,
 * token exchange and user and group lookups. The one shared instance keeps no state of its own:
 * each call builds its URL, sends one request through UrlConnectionManager.doHttpRequest, and then
 * either parses the JSON body into a DTO or throws VIDBCustomException built from the HTTP status.
 * Token caching lives in the VIDBOAuthClient passed in. Every bearer-token search first calls
 * refreshAccessTokenIfNeeded, so the cached client-credentials token is renewed before use. Token,
 * userinfo and authorization endpoints come from the OIDC configuration, not from fixed paths.
 */
package com.vmware.loginsight.aaa.vidb;

import com.vmware.loginsight.aaa.vidb.common.Constants.AuthGrantTypes;
import com.vmware.loginsight.aaa.vidb.common.Constants.ConnectionState;
import com.vmware.loginsight.aaa.vidb.common.VIDBUrlHelper;
import com.vmware.loginsight.aaa.vidb.dto.ErrorCode;
import com.vmware.loginsight.aaa.vidb.dto.GroupInfoResponse;
import com.vmware.loginsight.aaa.vidb.dto.SessionResponse;
import com.vmware.loginsight.aaa.vidb.dto.TenantAdminTokenResponse;
import com.vmware.loginsight.aaa.vidb.dto.UserInfoResponse;
import com.vmware.loginsight.aaa.vidb.dto.UserListResponse;
import com.vmware.loginsight.aaa.vidb.dto.VIDBAccessToken;
import com.vmware.loginsight.aaa.vidb.dto.VIDBOAuthClientRequest;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.aaa.vidb.oidc.OIDCConfigurationProvider;
import com.vmware.loginsight.aaa.vidb.util.RequestUtil;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.security.UrlConnectionManager.HTTPResponse;
import com.vmware.loginsight.commons.security.UrlConnectionManager.RequestType;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;

import static com.vmware.loginsight.aaa.vidb.dto.ErrorCode.BAD_REQUEST;
import static com.vmware.loginsight.aaa.vidb.util.RequestUtil.formatUrl;
import static com.vmware.loginsight.aaa.vidb.util.RequestUtil.getBasicAuthHeader;
import static com.vmware.loginsight.aaa.vidb.util.RequestUtil.getBearerAuthHeader;
import static com.vmware.loginsight.aaa.vidb.util.RequestUtil.getHeaders;
import static com.vmware.loginsight.aaa.vidb.util.RequestUtil.logAndGetErrorMessage;
import static com.vmware.loginsight.aaa.vidb.util.RequestUtil.objectToJsonString;
import static com.vmware.loginsight.aaa.vidb.util.RequestUtil.parseResponse;
import static com.vmware.loginsight.commons.security.UrlConnectionManager.doHttpRequest;

public class VIDBConnector {
    private static final Logger logger = CustomLogger.getLogger(VIDBConnector.class);

    private static VIDBConnector instance = null;

    private VIDBConnector() {}

    /**
     * Lazily creates the single instance; the method is synchronized, so concurrent first callers
     * still end up with one object.
     */
    public static synchronized VIDBConnector getInstance() {
        if (instance == null) {
            instance = new VIDBConnector();
        }

        return instance;
    }

    /**
     * Validates the configuration by logging in: creates a session via the /rest/com/vmware/cis/session
     * vIDB API and uses it to fetch the tenant admin token from
     * /api/vcenter/identity/broker/tenants/%s/admin-client
     *
     * @return 200 if the login succeeds
     */
    public int testConnection(String username, String password, String hostname,
                              int port, String tenant) throws CustomCertificateException, VIDBCustomException {
        // If authentication succeeds it means valid configuration
        login(username, password, hostname, port, tenant);
        // Always 200 when login returns; any failed step reaches the caller as an exception
        // instead of another status code.
        return 200;
    }

    public String login(String username, String password, String hostname,
                        int port, String tenant) throws CustomCertificateException, VIDBCustomException {
        // The order is fixed: the session id from the basic-auth call is the credential the tenant
        // admin token request sends, so the second request cannot run first.
        String sessionId = getSessionId(username, password, hostname, port);
        return getTenantAdminToken(hostname, port, tenant, sessionId);
    }

    public VIDBOAuthClient createOAuthClient(String hostname, int port, String tenant,
                                             String sessionToken, String redirectUri) throws VIDBCustomException, CustomCertificateException {

        // The client id comes from this locally built request, not from the response; only the
        // secret is read back from the server.
        VIDBOAuthClientRequest vidbOAuthClientRequest = RequestUtil.prepareOAuthClientRequest(redirectUri);
        Map<String, String> headers = getBearerAuthHeader(sessionToken);
        headers.put("Accept",
                "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json");
        headers.put("Content-Type",
                "application/vnd.vmware.horizon.manager.accesscontrol.broker.oauth2client.with.rule.sets+json");

        HTTPResponse response = doHttpRequest(
                formatUrl(hostname, port, tenant, "/acs/t/%s/broker/oauth2-clients"),
                RequestType.POST,
                objectToJsonString(vidbOAuthClientRequest),
                headers);

        // Only a 201 Created counts as success here, unlike the other calls, which accept 200.
        if (response.isCreated()) {
            VIDBOAuthClientRequest responseObj = parseResponse(response, VIDBOAuthClientRequest.class);
            return VIDBOAuthClient.getInstance(
                    vidbOAuthClientRequest.getClientId(),
                    responseObj.getSecret(),
                    redirectUri);
        }

        // Any other status is mapped to an ErrorCode by its numeric value, and the logged error
        // text becomes the exception message.
        throw new VIDBCustomException(
                ErrorCode.valueOf(response.responseCode),
                logAndGetErrorMessage(response));
    }

    public void deleteOAuthClient(String hostname, int port, String tenant,
                                  String accessToken, String clientIdToDelete) throws VIDBCustomException, CustomCertificateException {

        // The client id is appended as a raw path segment after the tenant-specific collection
        // path.
        String apiUrl = formatUrl(hostname, port, tenant, "/acs/t/%s/broker/oauth2-clients")
                + "/" + clientIdToDelete;

        HTTPResponse response = doHttpRequest(
                apiUrl,
                RequestType.DELETE,
                null,
                getBearerAuthHeader(accessToken));

        // A status other than 204 is only logged, so the method returns normally whether or not
        // the delete succeeded.
        if (204 != response.responseCode) {
            logger.info("Error while deleting oAUTH client from vIDB with client id: {}, response code: {}, response message: {}",
                    clientIdToDelete, response.responseCode, response.responseString);
        }
    }

    /**
     * Retrieves the access token from vIDB using the authorization code.
     * The token endpoint is taken from the OIDC configuration.
     *
     * @return VIDBAccessToken
     */

    public VIDBAccessToken getAccessTokenUsingAuthorizationCode(String hostname, int port,
                                                                String tenant, String authorizationCode,
                                                                VIDBOAuthClient authClient)
            throws VIDBCustomException, CustomCertificateException {
        // Builds a form-encoded body; only the authorization code passes through encodeFormValue,
        // so an '&' or '=' inside it stays part of the code value instead of starting a new
        // parameter.
        String authCodeRequest = "code=" + encodeFormValue(authorizationCode) + "&grant_type=" + AuthGrantTypes.AUTHORIZATION_CODE.getValue() +
                "&redirect_uri=" + authClient.getRedirectUri();

        // The token endpoint is resolved from the tenant's OIDC configuration on each call.
        String url = OIDCConfigurationProvider.getInstance().getOIDCConfiguration(hostname, port, tenant).getTokenEndpoint();

        // getHeaders(authClient) supplies the client credentials for the token endpoint; the
        // caller's cached access token is neither read nor changed.
        HTTPResponse response = UrlConnectionManager.doHttpRequest(
                url, UrlConnectionManager.RequestType.POST,
                authCodeRequest, getHeaders(authClient));

        if (response.isOk()) {
            return parseResponse(response, VIDBAccessToken.class);
        }
        throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode), logAndGetErrorMessage(response));
    }

    /**
     * Form-encodes a value so that it cannot add further request parameters.
     */
    private static String encodeFormValue(String value) {
        try {
            // String.valueOf turns a null value into the text "null" rather than failing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this wrap only satisfies the
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Retrieves the names of the groups matching the prefix
     * and domain filter.
     *
     * @return List<String>
     */
    public List<String> getGroupNamesByPrefix(String groupPrefix, String groupDomain,
                                              VIDBAuthenticationConfig conf,
                                              VIDBOAuthClient authClient) throws CustomCertificateException, VIDBCustomException {
        // Renews the client-credentials token before the bearer header is built from it.
        refreshAccessTokenIfNeeded(conf, authClient);
        HTTPResponse response = UrlConnectionManager.doHttpRequest(RequestUtil.getSearchGroupUrl(groupPrefix, groupDomain, conf),
                RequestType.GET, null, RequestUtil.getBearerAuthHeader(authClient.getAccessToken()));

        if (response.isNotOk()) {
            throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode), logAndGetErrorMessage(response));
        }

        GroupInfoResponse searchResponse = parseResponse(response, GroupInfoResponse.class);
        // Zero total results is treated as a bad request, not an empty list. When results exist,
        // entries with an empty display name are dropped, so the returned list can still be empty.
        if (searchResponse.getTotalResults() > 0) {
            return searchResponse.getResources().stream().map(resource -> resource.getDisplayName()).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        } else {
            String message = String.format("No groups with prefix %s found in domain %s", groupPrefix, groupDomain);
            logger.info(message);
            throw new VIDBCustomException(BAD_REQUEST, message);
        }
    }

    /**
     * Retrieves the display name of the single group matching the name and domain
     *
     * @return the group's display name
     */
    public String getGroupInfo(String groupName, String groupDomain,
                               VIDBAuthenticationConfig conf,
                               VIDBOAuthClient authClient) throws CustomCertificateException, VIDBCustomException {
        refreshAccessTokenIfNeeded(conf, authClient);
        HTTPResponse response = doHttpRequest(
                RequestUtil.getGroupInfoUrl(groupName, groupDomain, conf),
                RequestType.GET, null, getBearerAuthHeader(authClient.getAccessToken()));

        if (response.isNotOk()) {
            throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode), logAndGetErrorMessage(response));
        }

        GroupInfoResponse groupInfoResponse = parseResponse(response, GroupInfoResponse.class);
        // Exactly one match is required; a null body, a missing resource list, zero matches or
        // several matches all end in BAD_REQUEST.
        if (
                groupInfoResponse == null ||
                        groupInfoResponse.getResources() == null ||
                        groupInfoResponse.getResources().size() != 1
        ) {
            throw new VIDBCustomException(BAD_REQUEST, "Multiple or no group found with name" + groupName);
        }
        return groupInfoResponse.getResources().get(0).getDisplayName();
    }

    /**
     * Invokes the OIDC userinfo endpoint to retrieve the user information
     * @return UserInfoResponse
     */
    public UserInfoResponse getUserInfo(String hostname, int port,
                                        String tenant, String accessToken) throws CustomCertificateException, VIDBCustomException {

        // Uses the access token given by the caller, typically one obtained from an authorization
        // code, so no refresh of the client token happens here.
        String url = OIDCConfigurationProvider.getInstance().getOIDCConfiguration(hostname, port, tenant)
                .getUserinfoEndpoint();

        HTTPResponse response = UrlConnectionManager.doHttpRequest(
                url, RequestType.GET, null, getBearerAuthHeader(accessToken)
        );

        if (response.isNotOk()) {
            throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode), logAndGetErrorMessage(response));
        }

        return parseResponse(response, UserInfoResponse.class);
    }

    /**
     * Retrieves the UserInfo object corresponding to the input username
     * If the search result does not contain exactly one user object an exception
     * is thrown
     * @return UserListResponse.UserInfo
     */
    public UserListResponse.UserInfo getUserInfoByUsername(String username,
                                                           String userDomain,
                                                           VIDBAuthenticationConfig conf,
                                                           VIDBOAuthClient authClient) throws CustomCertificateException, VIDBCustomException {
        // getUserListByUserName has already renewed the token and turned non-200 replies into
        // exceptions, so only the result count is checked here.
        UserListResponse userListResponse = getUserListByUserName(username, userDomain, conf, authClient);
        if (
                userListResponse.getResources() == null ||
                userListResponse.getResources().size() != 1
        ) {
            throw new VIDBCustomException(BAD_REQUEST, "Multiple or no user found with name " + username);
        }
        return userListResponse.getResources().get(0);
    }

    /**
     * Retrieves the user names matching the prefix and domain filter
     *
     * @return List<String>
     */
    public List<String> getUserNamesByPrefix(String prefix, String userDomain, VIDBAuthenticationConfig conf,
                                               VIDBOAuthClient authClient) throws CustomCertificateException, VIDBCustomException {
        // Renews the client-credentials token before the bearer header is built from it.
        refreshAccessTokenIfNeeded(conf, authClient);

        HTTPResponse response = UrlConnectionManager.doHttpRequest(
                RequestUtil.getUserNamesByPrefixUrl(prefix, userDomain, conf),
                RequestType.GET, null, getBearerAuthHeader(authClient.getAccessToken())
        );

        if (response.isNotOk()) {
            throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode), logAndGetErrorMessage(response));
        }

        UserListResponse userListResponse = parseResponse(response, UserListResponse.class);
        // Same rule as the group prefix search: no results raises BAD_REQUEST, and users with an
        // empty user name are filtered out of a non-empty result.
        if (userListResponse.getTotalResults() > 0) {
            return userListResponse.getResources().stream().map(user -> user.getUserName()).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        } else {
            String message = String.format("No Users with prefix %s found in domain %s", prefix, userDomain);
            logger.info(message);
            throw new VIDBCustomException(BAD_REQUEST, message);
        }
    }

    /**
     * This will check the status of the credentials provided
     * by validating the cached OAuth access token or fetching a new one
     */
    public ConnectionState getConnectionState(VIDBAuthenticationConfig conf) {
        // A disabled configuration is reported without contacting the server.
        if (!conf.isEnabled()) {
            return ConnectionState.UNCONFIGURED;
        }

        // Builds the client from the stored id, secret and full redirect URL so the token check
        // uses the credentials currently configured.
        VIDBOAuthClient authClient = VIDBOAuthClient.getInstance(conf.getClientId(), conf.clientSecret(),
                VIDBUrlHelper.getFullRedirectUrl(conf.getClientRedirectUrl()));

        // An access token is already cached, check that it still works.
        if (!authClient.isAccessTokenInvalid()) {
            try {
                // call VIDB with dummy values to validate the existing tokens.
                getUserListByUserName("", "", conf, authClient);
                return ConnectionState.CONNECTED;
            } catch (Exception ex) {
                logger.info("Could not validate OAuth Access Token for hostname: {}, {}",
                        conf.getHostname(), ex.getMessage());
                // don't error out if token validation fails, try fetching again.
            }
        }

        // Reached when no valid token was cached or the cached one failed. A successful
        // client-credentials grant counts as connected, and any failure counts as disconnected, so
        // this method never throws for connection problems.
        try {
            getAndCacheAccessToken(conf, authClient);
            return ConnectionState.CONNECTED;
        } catch (Exception ex) {
            logger.info("Could not retrieve OAuth Access Token for hostname: {}, {}",
                    conf.getHostname(), ex.getMessage());
            return ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Computes the auth-code endpoint from OIDC configuration and returns the
     * login URL required
     */
    public String getLoginUrl(VIDBAuthenticationConfig config) throws CustomCertificateException, VIDBCustomException {
        String url = OIDCConfigurationProvider.getInstance()
                .getOIDCConfiguration(config.getHostname(), config.getPort(), config.getTenant())
                .getAuthorizationEndpoint();
        // The authorization endpoint comes from the OIDC configuration; client id and full
        // redirect URL are placed into the query as they are.
        return String.format("%s?response_type=code&client_id=%s&redirect_uri=%s",
                url, config.getClientId(),
                VIDBUrlHelper.getFullRedirectUrl(config.getClientRedirectUrl()));
    }

    private String getSessionId(String username, String password, String hostname, int port)
            throws CustomCertificateException, VIDBCustomException {
        Map<String, String> headers = new HashMap<>();
        // Username and password go only into a Basic Authorization header; the POST has no body.
        headers.put("Authorization", getBasicAuthHeader(username, password));

        // No tenant is passed because the session path has no tenant placeholder.
        HTTPResponse response = doHttpRequest(
                formatUrl(hostname, port, null, "/rest/com/vmware/cis/session"),
                RequestType.POST,
                null,
                headers);

        if (response.isOk()) {
            SessionResponse sessionResponse = parseResponse(response, SessionResponse.class);
            return sessionResponse.getValue();
        }

        // The raw reply is only logged; the exception carries the ErrorCode's default message, not
        // the server text.
        logger.info("Response from vidb is {}", response.responseString);
        throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode),
                ErrorCode.valueOf(response.responseCode).getDefaultMessage());
    }

    /**
     * Public so callers can renew the token themselves; it fetches a new token only when the
     * client reports its current one as invalid.
     */
    public void refreshAccessTokenIfNeeded(VIDBAuthenticationConfig conf, VIDBOAuthClient authClient)
            throws CustomCertificateException, VIDBCustomException {
        if (authClient.isAccessTokenInvalid()) {
            logger.info("Refreshing access token at {}", System.currentTimeMillis());
            getAndCacheAccessToken(conf, authClient);
        }
    }

    private void getAndCacheAccessToken(VIDBAuthenticationConfig conf, VIDBOAuthClient authClient) throws CustomCertificateException, VIDBCustomException {
        // Uses the client-credentials grant, so no user is involved; the client id and secret sent
        // by getHeaders identify the caller.
        String authCodeRequest = "grant_type=" + AuthGrantTypes.CLIENT_CREDENTIALS.getValue();
        String url = OIDCConfigurationProvider.getInstance().getOIDCConfiguration(conf.getHostname(),
                conf.getPort(), conf.getTenant()).getTokenEndpoint();

        HTTPResponse response = UrlConnectionManager.doHttpRequest(
                url, RequestType.POST,
                authCodeRequest, RequestUtil.getHeaders(authClient));

        if (response.isNotOk()) {
            throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode), logAndGetErrorMessage(response));
        }

        VIDBAccessToken accessToken = parseResponse(response, VIDBAccessToken.class);
        // treat the token as expired 60 seconds early
        authClient.setExpiresIn(System.currentTimeMillis() + (accessToken.getExpiresIn() - 60L) * 1000L);
        authClient.setAccessToken(accessToken.getAccessToken());
    }

    private String getTenantAdminToken(String hostname, int port, String tenant,
                                       String sessionId)
            throws CustomCertificateException, VIDBCustomException {
        Map<String, String> headers = new HashMap<>();
        // The session id from getSessionId goes in this custom header, not in an Authorization
        // header.
        headers.put("vmware-api-session-id", sessionId);

        // The tenant fills the %s in the admin-client path.
        HTTPResponse response = doHttpRequest(
                formatUrl(hostname, port, tenant,
                        "/api/vcenter/identity/broker/tenants/%s/admin-client"),
                RequestType.GET,
                null,
                headers);

        if (response.isOk()) {
            TenantAdminTokenResponse tenantAdminTokenResponse = parseResponse(response, TenantAdminTokenResponse.class);
            return tenantAdminTokenResponse.getAccessToken();
        }
        // As with the session call, the body is only logged, and the exception uses the ErrorCode
        // default message.
        logger.info("Response from vidb is {}", response.responseString);
        throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode),
                ErrorCode.valueOf(response.responseCode).getDefaultMessage());
    }

    /**
     * A helper function that retrieves the list of users given a username filter
     *
     * @return UserListResponse
     */
    private UserListResponse getUserListByUserName(String username, String groupDomain,
                                                   VIDBAuthenticationConfig conf, VIDBOAuthClient authClient)
            throws VIDBCustomException, CustomCertificateException {
        // Called both by the user lookup and by getConnectionState, so the token is renewed here
        // in one place for both. The domain argument, although named groupDomain, filters the user
        // search.
        refreshAccessTokenIfNeeded(conf, authClient);

        HTTPResponse response = UrlConnectionManager.doHttpRequest(
                RequestUtil.getSearchUserUrl(username, groupDomain, conf),RequestType.GET,
                null, getBearerAuthHeader(authClient.getAccessToken())
        );

        if (response.isOk()) {
            return parseResponse(response, UserListResponse.class);
        }

        throw new VIDBCustomException(ErrorCode.valueOf(response.responseCode), logAndGetErrorMessage(response));
    }
}
