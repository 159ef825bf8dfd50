/*
 * Wraps calls to a VMware Identity Manager server behind static methods that turn failed requests,
 * bad URLs and certificate problems into this package's exceptions. A session token, such as the
 * one vIDMLogin returns, lets createOAuthClient register an OAuth client and build an OAuthClient
 * holding its id and secret. retrieveOAuthAccessToken then fetches that client's access token,
 * checks it and stores it. Each user and group lookup first refreshes the token if it has expired,
 * then queries through Requester, validates the reply and enforces how many results it accepts.
 * reCreateOAuthClient chains creation, token retrieval and deletion in a fixed order, and
 * checkVIDMState reports whether the stored configuration can still reach the server.
 */
package com.vmware.loginsight.aaa.vidm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.horizon.common.api.token.SuiteTokenException;
import com.vmware.loginsight.aaa.vidm.commons.Constants;
import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.aaa.vidm.commons.ResponseType;
import com.vmware.loginsight.aaa.vidm.exception.CredentialsException;
import com.vmware.loginsight.aaa.vidm.exception.ForbiddenException;
import com.vmware.loginsight.aaa.vidm.exception.GroupNotFoundException;
import com.vmware.loginsight.aaa.vidm.exception.LoginException;
import com.vmware.loginsight.aaa.vidm.exception.MultipleGroupFoundException;
import com.vmware.loginsight.aaa.vidm.exception.NotFoundException;
import com.vmware.loginsight.aaa.vidm.exception.OAuthClientException;
import com.vmware.loginsight.aaa.vidm.exception.ResourceException;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationUserDomainException;
import com.vmware.loginsight.aaa.vidm.utils.JsonUtils;
import com.vmware.loginsight.aaa.vidm.utils.Requester;
import com.vmware.loginsight.aaa.vidm.utils.exception.RequestFailureException;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;

/**
 * All members are static. The three methods that create, recreate or delete OAuth clients are
 * synchronized on the class, so they never overlap with one another. The login, token and lookup
 * methods are not synchronized and can run alongside them.
 */
public class VIDMConnector {
    private static final Logger logger = CustomLogger.getLogger(VIDMConnector.class);
    /**
     * Shared by every caller. validateAccessToken re-initialises it with the current host and port
     * before each decode, so it holds the settings of the most recent host validated.
     */
    private static SuiteTokenConfig suiteConfig = SuiteTokenConfig.INSTANCE.getInstance();

    /**
     * Perform login using the user credentials to VMware Identity Manager and return session token
     *
     * @param hostname:   hostname to VMware Identity Manager
     * @param port:       port to VMware Identity Manager
     * @param tenant:     tenant information
     * @param username:   username
     * @param password:   password
     *
     * @return session token needed for authentication
     */
    public static String vIDMLogin(String hostname, int port, String tenant, String username, String password)
            throws ValidationException, CredentialsException, LoginException, CustomCertificateException, ForbiddenException, NotFoundException {
        // A ValidationException from validateLoginResponse is not caught here and reaches the
        // caller unchanged, so a malformed reply surfaces differently from a failed request.
        try {
            ResponseType.LoginResponse vidmResponse = Requester.loginAPI(hostname, port, tenant, username, password);
            vidmResponse.validateLoginResponse();
            return vidmResponse.getSessionToken();
        } catch (RequestFailureException e) {
            // Maps the response code to a distinct exception: UNAUTHORIZED becomes
            // CredentialsException, FORBIDDEN becomes ForbiddenException and NOT_FOUND becomes
            // NotFoundException. Any other code falls through to LoginException, so callers can
            // tell bad credentials from an unavailable provider.
            if (e.getResponseCode().equals(ResponseCode.UNAUTHORIZED)) {
                // Only hostname, tenant and username go into these log lines; the password is not
                // part of any message in this method.
                logger.info(String.format("VMware Identity Manager wrong credentials provided. hostname:%s, tenant:%s, username:%s. %s ",
                        hostname, tenant, username, e.getMessage()));
                throw new CredentialsException(e.getMessage());
            } else if (e.getResponseCode().equals(ResponseCode.FORBIDDEN)) {
                logger.info(String.format("This action is forbidden for provided credentials. hostname:%s, tenant:%s, username:%s. %s ",
                        hostname, tenant, username, e.getMessage()));
                throw new ForbiddenException(e.getMessage());
            } else if (e.getResponseCode().equals(ResponseCode.NOT_FOUND)) {
                logger.error(String.format("Unexpected response. Check if authentication provider is available on the host:%s, tenant:%s, username:%s. %s ",
                        hostname, tenant, username, e.getMessage()));
                throw new NotFoundException(e.getMessage());
            }
            // Reached for any response code not matched above.
            logger.error(String.format("Could not login to VMware Identity Manager. hostname:%s, tenant:%s, username:%s. %s ",
                    hostname, tenant, username, e.getMessage()));
            throw new LoginException(e.getMessage());
        } catch (MalformedURLException e) {
            logger.error(String.format("Could not login to VMware Identity Manager due to malformed URL. hostname: %s, port: %d, tenant: %s, username: %s. %s ",
                    hostname, port, tenant, username, e.getMessage()));
            throw new LoginException(e.getMessage());
        } catch (CustomCertificateException e) {
            // Unlike the other failures, the certificate exception is rethrown unchanged after
            // logging, so callers see CustomCertificateException itself rather than a
            // LoginException.
            logCustomCertificateException(hostname, tenant, username, e.getMessage());
            throw e;
        }
    }

    /**
     * Create OAuthClient for communicating with VMware Identity Manager
     *
     * @param hostname:     hostname to VMware Identity Manager
     * @param port:         port to VMware Identity Manager
     * @param tenant:       tenant information
     * @param sessionToken: session token from VMware Identity Manager API login
     * @param redirectUri:  callback url for VMware Identity Manager web sso service
     *
     * @return OAuthClient
     */
    public static synchronized OAuthClient createOAuthClient(String hostname, int port, String tenant, String sessionToken, String redirectUri) throws ValidationException, OAuthClientException {
        // The registration request is built locally before any network call. A fresh random UUID
        // serves as the client id and, with a fixed prefix, as its remembered name, so each call
        // registers a distinct client.
        OAuthClientRequest requestClient = new OAuthClientRequest();
        String clientId = UUID.randomUUID().toString();
        requestClient.setClientId(clientId);
        requestClient.setRememberAs("LI_OAUTH_CLIENT_" + clientId);
        // Grant types and scopes are each joined with single spaces and lower-cased, giving one
        // space-separated string per field.
        requestClient.setAuthGrantTypes(String.format("%s %s %s", Constants.AuthGrantTypes.CLIENT_CREDENTIALS, Constants.AuthGrantTypes.AUTHORIZATION_CODE,
                Constants.AuthGrantTypes.PASSWORD).toLowerCase());
        requestClient.setScope(String.format("%s %s %s", Constants.OAuth_Scopes.ADMIN, Constants.OAuth_Scopes.USER, Constants.OAuth_Scopes.OPENID).toLowerCase());
        requestClient.setRedirectUri(redirectUri);
        // TTLs are in minutes: 365 days is 365 × 1440 = 525600 for the refresh token, and 7 days
        // below is 7 × 1440 = 10080 for the access token. Both fit in an int.
        int refreshTokenTTL = (int) TimeUnit.DAYS.toMinutes(365L);
        requestClient.setRefreshTokenTTL(refreshTokenTTL);
        requestClient.setDisplayUserGrant(false);
        int ACCESS_TTL = (int) TimeUnit.DAYS.toMinutes(7L);
        requestClient.setAccessTokenTTL(ACCESS_TTL);

        try {
            // The reply is checked against the id, redirect URI and refresh TTL that were sent. A
            // reply that does not match raises ValidationException before any OAuthClient is
            // built.
            OAuthClientRequest client = Requester.createOAuthClient(hostname, port, tenant, sessionToken, requestClient);
            client.validateOAuthClientRequest(clientId, redirectUri, refreshTokenTTL);
            // The secret comes from the server reply. The access TTL stored on the client is also
            // the one the server returned, not the 10080 minutes requested.
            OAuthClient oAuth = OAuthClient.INSTANCE.getInstance(clientId, client.getSecret(), redirectUri);
            oAuth.setAccessTokenTTL(client.getAccessTokenTTL());
            // logVIDMInformation catches and logs its own failures, so a version lookup problem
            // never prevents the new client from being returned.
            logVIDMInformation(hostname, port, tenant, sessionToken, clientId);
            return oAuth;
        } catch (RequestFailureException | CustomCertificateException | MalformedURLException e) {
            logger.error("Could not create OAuthClient on host: " + hostname + ". " + e.getMessage());
            throw new OAuthClientException(e.getMessage());
        }
    }

    /**
     * Recreates the OAuth client on vIDM with the new address.
     *
     * @param config: VMware Identity Manager configuration
     * @param highAvailibilityAddress: redirect URI for the new client
     */
    public static synchronized OAuthClient reCreateOAuthClient(VIDMAuthenticationConfig config, String highAvailibilityAddress) throws ValidationException, OAuthClientException {
        // The current client comes from configuration. Its access token is the credential used to
        // register the replacement, so it is refreshed first if it has expired.
        logger.info("Recreating the OAuth client.");
        OAuthClient oldClient = OAuthClient.INSTANCE.getInstance(config);
        String oldClientId = oldClient.getClientId();

        if (oldClient.hasAccessTokenExpired()) {
            retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), oldClient);
        }

        // The new client uses the same host, port and tenant as the old one; only its redirect URI
        // changes.
        OAuthClient newClient = createOAuthClient(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), oldClient.getAccessToken(),
                highAvailibilityAddress);

        // Force token retrieval for the new client to make sure it works
        retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), newClient);

        // The old client is deleted only after the new one has obtained a token. If creation or
        // retrieval throws, this point is never reached and the old client stays registered.
        logger.info("Created new client, removing old one ...");
        // Deletion is authorised with the new client's access token. The old id was captured
        // before the new client was created.
        deleteOAuthClient(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), newClient.getAccessToken(), oldClientId);

        return newClient;
    }

    /**
     * Deletes OAuthCLient on VMware Identity Manager
     */
    public static synchronized void deleteOAuthClient(String hostname, int port, String tenant, String sessionToken, String clientId) throws OAuthClientException {
        // Any failure, including a certificate problem, is reported as OAuthClientException
        // carrying the underlying message.
        try {
            Requester.deleteOAuthClient(hostname, port, tenant, sessionToken, clientId);
        } catch (RequestFailureException | CustomCertificateException | MalformedURLException e) {
            logger.error("Could not delete OAuthClient: " + clientId + ". " + e.getMessage());
            throw new OAuthClientException(e.getMessage());
        }
    }


    /**
     * Validate the login code from VMware Identity Manager and return the user's subject. This API is
     * used from web sso.
     *
     * @param hostname: - VMware Identity Manager hostname
     * @param port: - port number
     * @param tenant:   - tenant information
     * @param webCode:  - login code from VMware Identity Manager
     * @param client:   - OAuthClient to be used for retrieving OAuth access token
     *
     * @return subject of the access token
     */

    public static String validateLoginCode(String hostname, int port, String tenant, String webCode, OAuthClient client) throws ValidationException, LoginException {
        try {
            // Exchanges the web code for an access token using the client's credentials. The
            // token's middle segment carries the user claims read below.
            ResponseType.AccessTokenResponse response = Requester.retrieveWebCodeAccessToken(hostname, port, tenant, webCode, client);
            // decode the payload part of the token, between the first and the last '.'
            String userInfo = new String(Base64.decodeBase64(response.getAccessToken().substring(response.getAccessToken().indexOf('.'),
                    response.getAccessToken().lastIndexOf('.'))));
            // The reply is validated before the claims are parsed. An invalid token response
            // therefore surfaces as ValidationException rather than as a JSON error.
            response.validateAccessTokenResponse();
            try {
                // The decoded claims are parsed as JSON, and the value returned is their sub
                // field.
                ResponseType.AccessTokenSubResponse subResponse = JsonUtils.parseBody(ResponseType.AccessTokenSubResponse.class, userInfo);
                subResponse.validateAccessTokenSubResponse();
                return subResponse.getSub();
            } catch (JsonProcessingException e) {
                // The decoded payload is appended to the message, so both the log and the
                // exception show the text that failed to parse.
                String exMessage = ResponseCode.responseMessageMap.get(ResponseCode.WRONG_JSON_FORMAT) + " response:" + userInfo;
                logger.warn(exMessage);
                throw new LoginException(exMessage);
            }
        } catch (RequestFailureException e) {
            logger.error(String.format("WebCode could not be verified. hostname:%s, clientId:%s. %s", hostname, client.getClientId(), e.getMessage()));
            throw new LoginException(e.getMessage());
        } catch (MalformedURLException e) {
            logger.error(String.format("URL to validate login code could not be built. hostname: %s, port: %d", hostname, port));
            throw new LoginException(e.getMessage());
        } catch (CustomCertificateException e) {
            // The client id fills the user slot of the shared certificate log. Here the
            // certificate failure is wrapped in LoginException rather than rethrown.
            logCustomCertificateException(hostname, tenant, client.getClientId(), e.getMessage());
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Retrieve OAuth access token and save it to OAuthClient
     *
     * @param hostname: VMware Identity Manager hostname
     * @param port:     - port number
     * @param tenant:   - tenant information
     * @param client:   - OAuthClient to be used for retrieving OAuth access token
     */
    public static void retrieveOAuthAccessToken(String hostname, int port, String tenant, OAuthClient client) throws ValidationException, OAuthClientException {
        try {
            // The steps run in order: the reply's shape is checked, then the token is decoded and
            // checked, and only then is it stored on the client. A token that fails any check is
            // never saved, so the client keeps its previous token.
            ResponseType.AccessTokenResponse response = Requester.retrieveOAuthAccessToken(hostname, port, tenant, client);
            response.validateAccessTokenResponse();
            validateAccessToken(response.getAccessToken(), hostname, port);
            client.setAccessToken(response.getAccessToken());
        } catch (RequestFailureException | MalformedURLException e) {
            logger.error(String.format("Could not retrieve OAuth Access Token. hostname:%s, port: %d, clientId:%s. %s",
                    hostname, port, client.getClientId(), e.getMessage()));
            throw new OAuthClientException(e.getMessage());
        } catch (CustomCertificateException e) {
            // Certificate failures are logged with the client id through the shared helper, then
            // wrapped like the other failures.
            logCustomCertificateException(hostname, tenant, client.getClientId(), e.getMessage());
            throw new OAuthClientException(e.getMessage());
        }
    }

    /**
     * Retrieve information for user with @userName and domain @userDomain
     *
     * @param userName: - user name
     * @param userDomain: - user domain
     * @param client
     * @param config
     *
     * @return user information
     */
    public static ResponseType.UserResource getUserInfo(String userName, String userDomain, OAuthClient client, VIDMAuthenticationConfig config) throws ValidationException, ResourceException {
        try {
            // Each lookup refreshes an expired token first. If that refresh fails, its
            // OAuthClientException is caught below and reported as ResourceException.
            if (client.hasAccessTokenExpired()) {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
            }
            ResponseType.UserInfoResponse userInfo = Requester.getUserInfo(userName, userDomain, client, config);
            userInfo.validateUserInfoResponse();
            // Exactly one match is required. Zero results and two or more both raise
            // UserNotFoundException; for example, a name that exists twice in the domain is
            // reported as not found.
            if (userInfo.getTotalResults() != 1) {
                String message = String.format("Multiple or no users with name %s found in domain %s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s",
                        userName, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                logger.info(message);
                throw new UserNotFoundException(message);
            }
            // Only the first resource is read, taking a total of 1 to mean the list holds that one
            // entry.
            ResponseType.UserResource userResource = userInfo.getResources().get(0);
            // A resource that fails validation raises ValidationException, which no catch here
            // handles, so it reaches the caller.
            userResource.validateUserResource();
            return userResource;
        } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
            // The thrown ResourceException carries only this context message; the cause's own text
            // goes to the log alone.
            String message = String.format("Could not retrieve user information. name:%s, domain: %s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s.",
                    userName, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
            logger.error(message + " " + e.getMessage());
            throw new ResourceException(message);
        } catch (CustomCertificateException e) {
            logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage());
            throw new ResourceException(e.getMessage());
        }
    }
    
    /**
     * Retrieve boolean whether the user is a valid user or not
     *
     * @param userName
     * @param userDomain
     * @param password 
     * @param client
     * @param config
     *
     * @return boolean value of whether user is valid or not
     */
    public static Boolean validateCredentials(String userName, String userDomain, String password, OAuthClient client, VIDMAuthenticationConfig config) throws ValidationException, ResourceException {
        try {
            if (client.hasAccessTokenExpired()) {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
            }
            // Returns whatever Requester decides for these credentials. Unlike the lookups, there
            // is no reply validation or result-count check here.
            Boolean isValidUser = Requester.validateCredentials(userName, userDomain, password, client, config);
            return isValidUser;
        } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
            String message = String.format("Could not retrieve user information. name:%s, domain: %s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s.",
                    userName, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
            logger.error(message + " " + e.getMessage());
            throw new ResourceException(message);
        } catch (CustomCertificateException e) {
            logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage());
            throw new ResourceException(e.getMessage());
        }
    }

    /**
     * Retrieve information for user with @userId
     *
     * @param userId: - user id
     * @param client
     * @param config
     *
     * @return user information
     */
    public static ResponseType.UserResource getUserInfo(String userId, OAuthClient client, VIDMAuthenticationConfig config) throws ValidationException, ResourceException {
        try {
            if (client.hasAccessTokenExpired()) {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
            }
            ResponseType.UserInfoResponse userInfo = Requester.getUserInfoById(userId, client, config);
            userInfo.validateUserInfoResponse();
            // Any count other than one is reported as not found, including duplicates.
            if (userInfo.getTotalResults() != 1) {
                String message = String.format("No user with id %s found. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s",
                        userId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                logger.info(message);
                throw new UserNotFoundException(message);
            }
            ResponseType.UserResource userResource = userInfo.getResources().get(0);
            // A failed resource check here becomes ValidationUserDomainException, so callers can
            // separate a rejected user record from other validation failures.
            try {
                userResource.validateUserResource();
            } catch (ValidationException e){
                logger.info(e.getMessage());
                throw new ValidationUserDomainException(e.getMessage());
            }
            return userResource;
        } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
            logger.error(String.format("Could not retrieve user information. user id:%s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s. %s",
                    userId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage()));
            throw new ResourceException(e.getMessage());
        } catch (CustomCertificateException e) {
            logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage());
            throw new ResourceException(e.getMessage());
        }
    }

    /**
     * Retrieve names of users with @prefix and domain @userDomain
     *
     * @param prefix
     * @param userDomain
     * @param client
     * @param config
     *
     * @return user names
     */
    public static List<String> getUserNamesByPrefix(String prefix, String userDomain, OAuthClient client, VIDMAuthenticationConfig config) throws ValidationException, ResourceException {
        try {
            if (client.hasAccessTokenExpired()) {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
            }
            ResponseType.UserInfoResponse userInfo = Requester.getUserInfoByPrefix(prefix, userDomain, client, config);
            userInfo.validateUserInfoResponse();
            // A count of zero or below means nothing matched. Any positive count goes on to the
            // loop.
            if (userInfo.getTotalResults() <= 0) {
                String message = String.format("No users with prefix %s found in domain %s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s",
                        prefix, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                logger.info(message);
                throw new UserNotFoundException(message);
            }
            List<String> userNames = new ArrayList<>();
            // Each resource is validated on its own, and those that fail are skipped without
            // logging. The list can therefore be shorter than the count, or even empty, without an
            // exception; for example, three results with one invalid yield two names.
            for (ResponseType.UserResource resource : userInfo.getResources()) {
                try {
                    resource.validateUserResource();
                    userNames.add(resource.getUserName());
                } catch (ValidationException ignored) {
                }
            }
            return userNames;
        } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
            logger.error(String.format("Could not retrieve user information. user prefix:%s, domain:%s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s. %s",
                    prefix, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage()));
            throw new ResourceException(e.getMessage());
        } catch (CustomCertificateException e) {
            logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage());
            throw new ResourceException(e.getMessage());
        }
    }

    /**
     * Retrieve domain for group with @groupId
     *
     * @param groupId: - group id
     * @param client
     * @param config
     *
     * @return group domain
     */
    public static String getGroupDomainById(String groupId, OAuthClient client, VIDMAuthenticationConfig config) throws ResourceException, ValidationException {
        try {
            if (client.hasAccessTokenExpired()) {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
            }
            ResponseType.GroupInfoResponse groupInfo = Requester.getGroupInfoById(groupId, client, config);
            groupInfo.validateGroupInfoResponse();
            // A count of 1 returns the domain, a count above 1 raises MultipleGroupFoundException,
            // and 0 or below raises GroupNotFoundException.
            if (groupInfo.getTotalResults() != 1) {
                if (groupInfo.getTotalResults() > 1) {
                    String message = String.format("Multiple groups with id %s found. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s",
                            groupId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                    logger.info(message);
                    throw new MultipleGroupFoundException(message);
                } else {
                    String message = String.format("No groups with id %s found. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s",
                            groupId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                    logger.info(message);
                    throw new GroupNotFoundException(message);
                }
            }
            return groupInfo.getResources().get(0).getDomain();
        } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
            logger.error(String.format("Could not retrieve group information. group id:%s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s. %s",
                    groupId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage()));
            throw new ResourceException(e.getMessage());
        } catch (CustomCertificateException e) {
            logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage());
            throw new ResourceException(e.getMessage());
        }
    }

    /**
     * Retrieve information for group with @groupName and domain @groupDomain
     *
     * @param groupName: - group name
     * @param groupDomain
     * @param client
     * @param config
     *
     * @return group display name
     */
    public static String getGroupInfo(String groupName, String groupDomain, OAuthClient client, VIDMAuthenticationConfig config) throws ResourceException, ValidationException {
        try {
            if (client.hasAccessTokenExpired()) {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
            }
            ResponseType.GroupInfoResponse groupInfo = Requester.getGroupInfo(groupName, groupDomain, client, config);
            groupInfo.validateGroupInfoResponse();
            // Same count rule as the lookup by id: exactly one group is accepted, more than one
            // raises MultipleGroupFoundException and none raises GroupNotFoundException.
            if (groupInfo.getTotalResults() != 1) {
                if (groupInfo.getTotalResults() > 1) {
                    String message = String.format("Multiple groups with name %s found in domain %s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s",
                            groupName, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                    logger.info(message);
                    throw new MultipleGroupFoundException(message);
                } else {
                    String message = String.format("No groups with name %s found in domain %s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s",
                            groupName, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                    logger.info(message);
                    throw new GroupNotFoundException(message);
                }
            }
            // Callers receive the group's display name, not its id or domain.
            return groupInfo.getResources().get(0).getDisplayName();
        } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
            logger.error(String.format("Could not retrieve group information. group name:%s, domain:%s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s. %s",
                    groupName, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage()));
            throw new ResourceException(e.getMessage());
        } catch (CustomCertificateException e) {
            logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage());
            throw new ResourceException(e.getMessage());
        }
    }

    /**
     * Retrieve names of groups with @groupPrefix and domain @groupDomain
     *
     * @param groupPrefix 
     * @param groupDomain
     * @param client
     * @param config
     *
     * @return group names
     */
    public static List<String> getGroupNamesByPrefix(String groupPrefix, String groupDomain, OAuthClient client, VIDMAuthenticationConfig config) throws ResourceException, ValidationException {
        try {
            if (client.hasAccessTokenExpired()) {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
            }
            ResponseType.GroupInfoResponse groupInfo = Requester.getGroupInfoByPrefix(groupPrefix, groupDomain, client, config);
            groupInfo.validateGroupInfoResponse();
            if (groupInfo.getTotalResults() <= 0) {
                String message = String.format("No groups with prefix %s found in domain %s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s",
                        groupPrefix, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                logger.info(message);
                throw new GroupNotFoundException(message);
            }
            List<String> groupNames = new ArrayList<>();
            // Groups that fail validation are dropped silently and the display names of the rest
            // are collected. The result may be empty even when the count was positive.
            for (ResponseType.GroupResource resource : groupInfo.getResources()) {
                try {
                    resource.validateGroupResource();
                    groupNames.add(resource.getDisplayName());
                } catch (ValidationException ignored) {
                }
            }
            return groupNames;
        } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
            logger.error(String.format("Could not retrieve group information. group prefix:%s, domain:%s. VMware Identity Manager hostname: %s, tenant:%s, clientId:%s. %s",
                    groupPrefix, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage()));
            throw new ResourceException(e.getMessage());
        } catch (CustomCertificateException e) {
            logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage());
            throw new ResourceException(e.getMessage());
        }
    }

    /**
     * Tests connection to VMware Identity Manager
     * @return VIDMConnectionState
     */
    public static Constants.VIDMConnectionState checkVIDMState(VIDMAuthenticationConfig config) {
        // Needs both an enabled setting and a stored client secret. Without either, the state is
        // UNCONFIGURED and no network call is made.
        if (config.isEnabled() && config.getAuthClientSecretIsSet()) {
            OAuthClient client = OAuthClient.INSTANCE.getInstance(config);
            try {
                // With an unexpired token, a version request serves as the reachability test. Its
                // reply is not validated; only the absence of an exception counts.
                if (!client.hasAccessTokenExpired()) {
                    Requester.getVIDMVersion(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client.getAccessToken());
                    return Constants.VIDMConnectionState.CONNECTED;
                }
            } catch (MalformedURLException e) {
                // These failures are only logged. Control then falls through to a fresh token
                // retrieval instead of returning DISCONNECTED straight away.
                logger.error(String.format("Could not validate OAuth Access Token info. hostname:%s, tenant: %s. %s",
                        config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), e.getMessage()));
            } catch (CustomCertificateException e) {
                logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), OAuthClient.INSTANCE.getClientId(), e.getMessage());
            } catch (RequestFailureException e) {
                logger.error(String.format("Could not retrieve VMware Identity Manager version information. hostname:%s, tenant:%s. %s",
                        config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), e.getMessage()));
            }

            // Reached when the token had expired or the version request failed. A successful
            // retrieval proves connectivity and stores a new token on the client from
            // configuration; any failure means DISCONNECTED.
            try {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
                return Constants.VIDMConnectionState.CONNECTED;
            } catch (OAuthClientException | ValidationException e) {
                logger.error(String.format("Could not validate OAuth Access Token info. hostname:%s, tenant: %s. %s",
                        config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), e.getMessage()));
                return Constants.VIDMConnectionState.DISCONNECTED;
            }
        } else {
            return Constants.VIDMConnectionState.UNCONFIGURED;
        }
    }

    /**
     * Validate the access token retrieved
     *
     * @param accessToken: - access token to be validated
     * @param hostname: VMware Identity Manager IP address
     * @param port: VMware Identity Manager port
     */
    public static void validateAccessToken(String accessToken, String hostname, int port) throws OAuthClientException, ValidationException {
        try {
            // The shared config is set to this host and port before decoding, so the token is
            // checked in the context of the server it came from.
            suiteConfig.initInstance(hostname, port);
            SuiteToken suiteToken = SuiteToken.decodeSuiteToken(accessToken);
            // The token is rejected if decoding returns null, if isValid(true) is false, or if it
            // lacks the user scope. Any one of these raises ValidationException.
            if (suiteToken == null || !suiteToken.isValid(true) || !suiteToken.hasScope("user")) {
                logger.error(String.format("Retrieved VMware Identity Manager OAuth access token is not valid. hostname : %s", hostname));
                throw new ValidationException("VMware Identity Manager access token is not valid.");
            }
        } catch (SuiteTokenException | MalformedURLException e) {
            // Decode and URL errors become OAuthClientException, so callers can tell a token that
            // could not be read from one that was read and rejected.
            logger.error(String.format("Could not decode OAuth access token. hostname : %s, port: %d", hostname, port));
            throw new OAuthClientException(e.getMessage());
        }
    }

    /**
     * Logs VMware Identity Manager version information
     *
     * @param hostname: VMware Identity Manager IP address
     * @param port:     VMware Identity Manager port number
     * @param tenant:   tenant information
     * @param sessionToken: session token from VMware Identity Manager API login
     * @param clientId: clientId connected to VMware Identity Manager
     * */
    public static void logVIDMInformation(String hostname, int port, String tenant, String sessionToken, String clientId) {
        try {
            // Every failure is caught and only logged, so this method throws none of the checked
            // exceptions raised by its calls. Validation failures log at warn level and the others
            // at error.
            ResponseType.VersionInfoResponse versionInfo = Requester.getVIDMVersion(hostname, port, tenant, sessionToken);
            versionInfo.validateVersionInfoResponse();
            logger.info(String.format("VMware Identity Manager version. Successfully connected to server %s:%s, tenant:%s, clientId:%s, version:%s, buildNumber:%s",
                    hostname, port, tenant, clientId, versionInfo.getVersion(), versionInfo.getBuildNumber()));
        } catch (ValidationException e) {
            logger.warn(String.format("VMware Identity Manager version. Could not validate version information. hostname:%s, tenant:%s, clientId:%s. %s",
                    hostname, tenant, clientId, e.getMessage()));
        } catch (RequestFailureException e) {
            logger.error(String.format("VMware Identity Manager version. Could not retrieve version information. hostname:%s, tenant:%s, clientId:%s. %s",
                    hostname, tenant, clientId, e.getMessage()));
        } catch (MalformedURLException e) {
            logger.error(String.format("Could not retrieve version information due to malformed URL. hostname: %s, port: %d, tenant: %s, clientId: %s. %s",
                    hostname, port, tenant, clientId, e.getMessage()));
        } catch (CustomCertificateException e) {
            // No client id reaches this catch, so null goes into the user/client slot of the log
            // line.
            logCustomCertificateException(hostname, tenant, null, e.getMessage());
        }
    }

    /**
     * Logs a CustomCertificateException
     *
     * @param hostname: VMware Identity Manager IP address
     * @param tenant:   VMware Identity Manager tenant information
     * @param username: VMware Identity Manager username
     * @param exceptionMessage: exception message to be logged
     * */
    private static void logCustomCertificateException(String hostname, String tenant, String username, String exceptionMessage) {
        // Shared format for certificate failures. The third value is a user name or a client id,
        // depending on the caller.
        logger.error(String.format("VMware Identity Manager connection certificate error. hostname:%s, tenant:%s, user/client:%s. %s ",
                hostname, tenant, username, exceptionMessage));
    }

    /**
     * Get the url that connects to VMware Identity Manager and server
     *
     * @param vidmAuthConfig: VMware Identity Manager configuration
     *
     * @return login url to vIDM
     */
    public static String getLoginUrl(VIDMAuthenticationConfig vidmAuthConfig) throws MalformedURLException {
        // Delegates to Requester. A MalformedURLException is passed to the caller rather than
        // wrapped.
        return Requester.getLoginUrl(vidmAuthConfig);
    }
}
