/*
 * Handles every call the application makes to a Workspace ONE Access server: user login, OAuth
 * client registration, rotation and deletion, access-token retrieval and checking, and user and
 * group lookups. All methods are static. Each hands the HTTP work to Requester, runs the reply's
 * own validate method, and turns transport, URL and certificate failures into the connector's own
 * exceptions after logging them. Every lookup follows one pattern: renew the OAuthClient's access
 * token through retrieveOAuthAccessToken if it has expired, send the query, then require an exact
 * or a positive result count. Client creation, recreation and deletion are synchronized on the
 * class, so only one of them runs at a time.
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

/*
 *	This Class is bridge for any 3 party usage. every external resource that need to login or fetch
 *  user\group informtaion from the Workspace ONE Access service should use functions from this class.
 *
 *
 * */
public class VIDMConnector {
  private static final Logger logger = CustomLogger.getLogger(VIDMConnector.class);
  /**
   * Fetched once when the class loads and shared by every call to validateAccessToken, which calls
   * initInstance on it with the host and port before each decode.
   */
  private static SuiteTokenConfig suiteConfig = SuiteTokenConfig.INSTANCE.getInstance();

  /*
    Login to Workspace ONE Access service with user's credentials. If login was unsuccessful than exception will be thrown.
    Otherwise it can return the authenticated session.
  */
  public static String vIDMLogin(String hostname, int port, String tenant, String username, String password)
      throws ValidationException, CredentialsException, LoginException, CustomCertificateException,
      ForbiddenException, NotFoundException {
      // Every outcome other than a session token ends in an exception. A ValidationException from
      // validateLoginResponse is not caught here and reaches the caller unchanged.
      try {
          ResponseType.LoginResponse vidmResponse = Requester.loginAPI(hostname, port, tenant, username,
                  password);
          vidmResponse.validateLoginResponse();
          return vidmResponse.getSessionToken();
    } catch (RequestFailureException e) {
      // Status codes map to distinct exceptions so callers can tell bad credentials (UNAUTHORIZED)
      // and refused access (FORBIDDEN) apart from a missing endpoint (NOT_FOUND). Any other status
      // becomes a generic LoginException. The first two are logged at info level and the rest at
      // error level.
      if (e.getResponseCode().equals(ResponseCode.UNAUTHORIZED)) {
        logger.info(String
            .format("Workspace ONE Access wrong credentials provided. hostname:%s, tenant:%s, username:%s. %s ",
                hostname,
                tenant, username, e.getMessage()));
        throw new CredentialsException(e.getMessage());
      } else if (e.getResponseCode().equals(ResponseCode.FORBIDDEN)) {
        logger.info(String
            .format("This action is forbidden for provided credentials. hostname:%s, tenant:%s, username:%s. %s ",
                hostname, tenant, username, e.getMessage()));
        throw new ForbiddenException(e.getMessage());
      } else if (e.getResponseCode().equals(ResponseCode.NOT_FOUND)) {
        logger.error(String.format(
            "Unexpected response. Check if authentication provider is available on the host:%s, tenant:%s, username:%s. %s ",
            hostname,
            tenant, username, e.getMessage()));
        throw new NotFoundException(e.getMessage());
      } else {
        logger.error(
            String.format("Could not login to Workspace ONE Access. hostname:%s, tenant:%s, username:%s. %s ",
                hostname, tenant, username, e.getMessage()));
        throw new LoginException(e.getMessage());
      }
    } catch (MalformedURLException e) {
      logger.error(String.format(
          "Could not login to Workspace ONE Access due to malformed URL. hostname: %s, port: %d, "
              + "tenant: %s, username: %s. %s ", hostname,
          port, tenant, username, e.getMessage()));
      // A malformed URL is reported as an ordinary login failure, not as a separate exception
      // type.
      throw new LoginException(e.getMessage());
    } catch (CustomCertificateException e) {
      // Certificate errors are rethrown unchanged, so the caller gets the original
      // CustomCertificateException; the other methods here wrap it instead.
      logCustomCertificateException(hostname, tenant, username, e.getMessage());
      throw e;
    }
  }

  /*
  	Create new OAuthClient which will use for all communication between Workspace ONE Access Service and Log Insight
  	Current formation of the Client object as follow:
  		clientId				- Randomly UUID
  		rememberAs  			- Will use to print for log for client information, Looks like LI_OAUTH_CLIENT_%UUID%
  		authGrantTypes 			- "client_credentials", "authorization_code", "password"
  		scope 					- "admin", "user", "openid"
  		redirectUri 			- The given redirect URI
  		refreshTokenTTL 		- 1 Year
  		displayUserGrant 		- False
  		accessTokenTTL 			- 7 Days
   */
  public static synchronized OAuthClient createOAuthClient(String hostname, int port, String tenant,
      String sessionToken, String redirectUri) throws ValidationException, OAuthClientException {
    // The registration request is built entirely in memory; nothing is sent to the server until
    // Requester.createOAuthClient below.
    OAuthClientRequest requestClient = new OAuthClientRequest();
    // Each call draws a new random UUID. The same id later goes to the reply check and into the
    // returned OAuthClient.
    String clientId = UUID.randomUUID().toString();
    requestClient.setClientId(clientId);
    requestClient.setRememberAs("LI_OAUTH_CLIENT_" + clientId);
    // Grant types and scopes are each sent as one string: the three constant values joined by
    // single spaces, then lower-cased as a whole after formatting.
    requestClient.setAuthGrantTypes(
        String.format("%s %s %s", Constants.AuthGrantTypes.CLIENT_CREDENTIALS,
            Constants.AuthGrantTypes.AUTHORIZATION_CODE, Constants.AuthGrantTypes.PASSWORD).toLowerCase());
    requestClient.setScope(String
        .format("%s %s %s", Constants.OAuth_Scopes.ADMIN, Constants.OAuth_Scopes.USER,
            Constants.OAuth_Scopes.OPENID)
        .toLowerCase());
    requestClient.setRedirectUri(redirectUri);
    // TTLs are in minutes. 365 days gives 365 × 24 × 60 = 525600, and 7 days gives 7 × 24 × 60 =
    // 10080. The long from toMinutes is narrowed to int, which holds both values.
    int refreshTokenTTL = (int) TimeUnit.DAYS.toMinutes(365);
    requestClient.setRefreshTokenTTL(refreshTokenTTL);
    requestClient.setDisplayUserGrant(false);
    int ACCESS_TTL = (int) TimeUnit.DAYS.toMinutes(7);
    requestClient.setAccessTokenTTL(ACCESS_TTL);
    try {
      OAuthClientRequest client = Requester
          .createOAuthClient(hostname, port, tenant, sessionToken, requestClient);
      // The requested id, redirect URI and refresh TTL are passed with the reply to
      // validateOAuthClientRequest. A ValidationException from it is not caught here and reaches
      // the caller.
      client.validateOAuthClientRequest(clientId, redirectUri, refreshTokenTTL);
      // The secret comes from the server's reply, not from the request. The access token TTL is
      // also copied from the reply, so the server's value replaces the 10080 minutes requested.
      OAuthClient oAuth = OAuthClient.INSTANCE
          .getInstance(clientId, client.getSecret(), redirectUri);
      oAuth.setAccessTokenTTL(client.getAccessTokenTTL());
      // Version logging catches all its own failures, so it cannot turn a successful creation into
      // an error.
      logVIDMInformation(hostname, port, tenant, sessionToken, clientId);
      return oAuth;
    } catch (RequestFailureException | CustomCertificateException | MalformedURLException e) {
      logger.error("Could not create OAuthClient on host: " + hostname + ". " + e.getMessage());
      throw new OAuthClientException(e.getMessage());
    }
  }

  /*
		Creates a new OAuth client using the current client's access token, then deletes the old client.
	*/
  public static synchronized OAuthClient reCreateOAuthClient(VIDMAuthenticationConfig config,
      String highAvailibilityAddress) throws ValidationException, OAuthClientException {
    logger.info("Recreating the OAuth client.");
    // The current client is resolved from the stored configuration. Its id is copied into a local
    // now so the delete at the end targets the old registration.
    OAuthClient oldClient = OAuthClient.INSTANCE.getInstance(config);
    String oldClientId = oldClient.getClientId();

    // The old client's token authorizes the registration call below, so it is renewed first if it
    // has expired.
    if (oldClient.hasAccessTokenExpired()) {
      retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), oldClient);
    }

    // The new client is registered with the high-availability address as its redirect URI.
    OAuthClient newClient =
        createOAuthClient(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(),
            oldClient.getAccessToken(), highAvailibilityAddress);
    // The new client gets its own access token at once. That token, not the old one, authorizes
    // deleting the old client.
    retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), newClient);

    logger.info("Created new client, removing old one ...");
    // If this delete fails, OAuthClientException propagates. The new client, already registered on
    // the server, is then not returned.
    deleteOAuthClient(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(),
        newClient.getAccessToken(), oldClientId);

    return newClient;
  }

  /**
   * Removes the registration with the given id, authorized by sessionToken; reCreateOAuthClient
   * passes the new client's access token here. Every failure becomes OAuthClientException. The
   * method shares the class lock with createOAuthClient and reCreateOAuthClient.
   */
  public static synchronized void deleteOAuthClient(String hostname, int port, String tenant, String sessionToken, String clientId)
      throws OAuthClientException {
    try {
      Requester.deleteOAuthClient(hostname, port, tenant, sessionToken, clientId);
    } catch (RequestFailureException | CustomCertificateException | MalformedURLException e) {
      logger.error("Could not delete OAuthClient: " + clientId + ". " + e.getMessage());
      throw new OAuthClientException(e.getMessage());
    }
  }

  /*
   	After user credentials verifies, Workspace ONE Access returns WebCode. This method exchanges the WebCode
 	for an access token and returns the user's subject ("sub") taken from the token payload.
*/
  public static String validateLoginCode(String hostname, int port, String tenant, String webCode, OAuthClient client)
      throws ValidationException, LoginException {
    // There are four stages: the code exchange, validation of the token response, validation of
    // the token itself, and parsing its payload. Failures end as LoginException, except a
    // ValidationException, which propagates unchanged.
    try {
      ResponseType.AccessTokenResponse response = Requester
          .retrieveWebCodeAccessToken(hostname, port, tenant, webCode, client);
      response.validateAccessTokenResponse();
      try {
        // The token is checked before its payload is read. An OAuthClientException from decoding
        // becomes LoginException. A ValidationException for a token judged invalid or lacking the
        // user scope propagates.
        validateAccessToken(response.getAccessToken(), hostname, port);
      } catch (OAuthClientException e) {
        logger.error(String.format("Access token for WebCode could not be verified. hostname:%s, clientId:%s. %s",
            hostname, client.getClientId(), e.getMessage()));
        throw new LoginException(e.getMessage());
      }
      // Takes the text from the first dot up to, but not including, the last dot, then
      // Base64-decodes it. For a token "aaa.bbb.ccc", indexOf gives 3 and lastIndexOf gives 7, so
      // substring(3, 7) is ".bbb": the middle part with its leading dot.
      String userInfo = new String(Base64.decodeBase64(response.getAccessToken().substring(
          response.getAccessToken().indexOf('.'),
          response.getAccessToken().lastIndexOf('.'))));
      try {
        ResponseType.AccessTokenSubResponse subResponse =
            JsonUtils.parseBody(ResponseType.AccessTokenSubResponse.class, userInfo);
        subResponse.validateAccessTokenSubResponse();
        return subResponse.getSub();
      } catch (JsonProcessingException e) {
        // A payload that is not valid JSON is reported with the WRONG_JSON_FORMAT message plus the
        // decoded payload text. The same text goes to the warning log.
        String exMessage = ResponseCode.responseMessageMap.get(ResponseCode.WRONG_JSON_FORMAT)
            + " response:" + userInfo;
        logger.warn(exMessage);
        throw new LoginException(exMessage);
      }
    } catch (RequestFailureException e) {
      logger.error(String.format("WebCode could not be verified:%s. hostname:%s, clientId:%s. %s", webCode, hostname,
              client.getClientId(), e.getMessage()));
      throw new LoginException(e.getMessage());
    } catch (MalformedURLException e) {
      logger.error(
          String.format("URL to validate login code could not be built. hostname: %s, port: %d", hostname, port));
      throw new LoginException(e.getMessage());
    } catch (CustomCertificateException e) {
      // Certificate failures are wrapped as LoginException here, unlike vIDMLogin, which rethrows
      // them. The client id fills the user/client slot of the log line.
      logCustomCertificateException(hostname, tenant, client.getClientId(), e.getMessage());
      throw new LoginException(e.getMessage());
    }
  }

  /*
    If for existing Client on Workspace ONE Access service access token not defined or expired re-define it
  */
  public static void retrieveOAuthAccessToken(String hostname, int port, String tenant, OAuthClient client)
      throws ValidationException, OAuthClientException {
    // A ValidationException from either check propagates. Transport, URL and certificate errors
    // become OAuthClientException.
    try {
      ResponseType.AccessTokenResponse response = Requester.retrieveOAuthAccessToken(hostname, port, tenant, client);
      response.validateAccessTokenResponse();
      validateAccessToken(response.getAccessToken(), hostname, port);
      // The token is stored on the client only after both the response and the token pass
      // validation. Any failure leaves the previously stored token in place.
      client.setAccessToken(response.getAccessToken());
    } catch (RequestFailureException | MalformedURLException e) {
      logger.error(String.format("Could not retrieve OAuth Access Token. hostname:%s, port: %d, clientId:%s. %s",
              hostname, port, client.getClientId(), e.getMessage()));
      throw new OAuthClientException(e.getMessage());
    } catch (CustomCertificateException e) {
      logCustomCertificateException(hostname, tenant, client.getClientId(), e.getMessage());
      throw new OAuthClientException(e.getMessage());
    }
  }

  /*
  *   Using previously defined Client information, when need to get user information from Workspace ONE Access this method can be use to provide
  *   them
  * */
  public static ResponseType.UserResource getUserInfo(String userName, String userDomain, OAuthClient client,
      VIDMAuthenticationConfig config) throws ValidationException, ResourceException {
    try {
      /*
        Renew the client's access token if it has expired.
      */
      if (client.hasAccessTokenExpired()) {
        // This renewal can throw OAuthClientException, which the catch below turns into
        // ResourceException. Every lookup method catches it the same way, so lookup callers never
        // see OAuthClientException.
        retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
      }
      ResponseType.UserInfoResponse userInfo = Requester.getUserInfo(userName, userDomain, client, config);
      userInfo.validateUserInfoResponse();
      // Exactly one match is required: zero results and several results both raise
      // UserNotFoundException with the same message. Index 0 of the resources is read only when
      // getTotalResults is 1.
      if (userInfo.getTotalResults() != 1) {
        String message = String.format(
            "Multiple or no users with name %s found in domain %s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s",
            userName, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
        logger.info(message);
        throw new UserNotFoundException(message);
      } else {
        ResponseType.UserResource userResource = userInfo.getResources().get(0);
        // A ValidationException from the single resource propagates as is. The id-based overload
        // converts it to ValidationUserDomainException instead.
        userResource.validateUserResource();
        return userResource;
      }
    } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
      String message = String.format(
          "Could not retrieve user information. name:%s, domain: %s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s.",
          userName, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
      logger.error(message + " " + e.getMessage());
      // The thrown ResourceException carries the contextual message; the cause's own message is
      // only logged.
      throw new ResourceException(message);
    } catch (CustomCertificateException e) {
      logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
          e.getMessage());
      throw new ResourceException(e.getMessage());
    }

  }

    /**
     * Renews the client's token if it has expired, then returns the result of
     * Requester.validateCredentials unchanged. Failures are wrapped as in getUserInfo, and no log
     * message built here includes the password.
     */
    public static Boolean validateCredentials(String userName, String userDomain, String password, OAuthClient client,
                                                   VIDMAuthenticationConfig config) throws ValidationException, ResourceException {
      try {
          if (client.hasAccessTokenExpired()) {
              retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
          }
          return Requester.validateCredentials(userName, userDomain, password, client, config);
      } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
          String message = String.format(
                  "Could not retrieve user information. name:%s, domain: %s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s.",
                  userName, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
          logger.error(message + " " + e.getMessage());
          throw new ResourceException(message);
      } catch (CustomCertificateException e) {
          logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
                  e.getMessage());
          throw new ResourceException(e.getMessage());
      }
  }


  /*
  *   Using previously defined Client information, when need to get user information from Workspace ONE Access this method can be use to provide
  *   them using Workspace ONE Access user id
  * */
  public static ResponseType.UserResource getUserInfo(String userId, OAuthClient client, VIDMAuthenticationConfig config)
      throws ValidationException, ResourceException {
    try {
      if (client.hasAccessTokenExpired()) {
        retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
      }
      // Same flow as the name-based lookup, but keyed by user id through getUserInfoById.
      ResponseType.UserInfoResponse userInfo = Requester.getUserInfoById(userId, client, config);
      userInfo.validateUserInfoResponse();
      // Any count other than 1 is reported as no user found, including counts above 1.
      if (userInfo.getTotalResults() != 1) {
        String message = String.format(
            "No user with id %s found. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s", userId,
            config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
        logger.info(message);
        throw new UserNotFoundException(message);
      } else {
        final ResponseType.UserResource userResource = userInfo.getResources().get(0);
        try {
          userResource.validateUserResource();
          return userResource;
        } catch (ValidationException e) {
          logger.info(e.getMessage());
          throw new ValidationUserDomainException(e.getMessage());
        }
      }
    } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
      logger.error(String.format(
          "Could not retrieve user information. user id:%s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s. %s",
          userId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage()));
      throw new ResourceException(e.getMessage());
    } catch (CustomCertificateException e) {
      logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
          e.getMessage());
      throw new ResourceException(e.getMessage());
    }
  }

  /*
    Just like function name, give as a list of names which started with  "prefix"
  */
  public static List<String> getUserNamesByPrefix(String prefix, String userDomain, OAuthClient client,
      VIDMAuthenticationConfig config) throws ValidationException, ResourceException {
    try {
      if (client.hasAccessTokenExpired()) {
        retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
      }
      ResponseType.UserInfoResponse userInfo = Requester.getUserInfoByPrefix(prefix, userDomain, client, config);
      userInfo.validateUserInfoResponse();
      // A total of 0 or less raises UserNotFoundException. Unlike the exact lookups, any positive
      // total is accepted.
      if (userInfo.getTotalResults() <= 0) {
        String message = String.format(
            "No users with prefix %s found in domain %s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s",
            prefix, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
        logger.info(message);
        throw new UserNotFoundException(message);
      } else {
        List<String> userNames = new ArrayList<>();
        // Resources that fail validation are skipped without logging. With 3 resources of which
        // one fails, 2 names are returned; if all fail, the result is an empty list, not an
        // exception.
        for (ResponseType.UserResource resource : userInfo.getResources()) {
          try {
            resource.validateUserResource();
            userNames.add(resource.getUserName());
          } catch (ValidationException e) {
            continue;
          }
        }
        return userNames;
      }
    } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
      logger.error(String.format(
          "Could not retrieve user information. user prefix:%s, domain:%s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s. %s",
          prefix, userDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
          e.getMessage()));
      throw new ResourceException(e.getMessage());
    } catch (CustomCertificateException e) {
      logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
          e.getMessage());
      throw new ResourceException(e.getMessage());
    }
  }

    /*
   *   Using previously defined Client information, when need to get group domain from Workspace ONE Access this method can be use to provide
   *   them
   * */
    public static String getGroupDomainById(String groupId, OAuthClient client, VIDMAuthenticationConfig config)
            throws ResourceException, ValidationException {
        try {
            if (client.hasAccessTokenExpired()) {
                retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
            }
            ResponseType.GroupInfoResponse groupInfo = Requester.getGroupInfoById(groupId, client, config);
            groupInfo.validateGroupInfoResponse();
            // Result counts split three ways: more than 1 raises MultipleGroupFoundException, 0 or
            // less raises GroupNotFoundException, and exactly 1 returns that group's domain.
            if (groupInfo.getTotalResults() != 1) {
                if (groupInfo.getTotalResults() > 1) {
                    String message = String.format(
                            "Multiple groups with id %s found. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s",
                            groupId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                    logger.info(message);
                    throw new MultipleGroupFoundException(message);
                } else {
                    String message = String.format(
                            "No groups with id %s found. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s",
                            groupId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
                    logger.info(message);
                    throw new GroupNotFoundException(message);
                }
            } else {
                // The single group's domain is returned without calling validateGroupResource,
                // unlike the prefix search, which validates every resource.
                ResponseType.GroupResource res = groupInfo.getResources().get(0);
                return res.getDomain();
            }
        } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
            logger.error(String.format(
                    "Could not retrieve group information. group id:%s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s. %s",
                    groupId, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(), e.getMessage()));
            throw new ResourceException(e.getMessage());
        } catch (CustomCertificateException e) {
            logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
                    e.getMessage());
            throw new ResourceException(e.getMessage());
        }
    }

  /*
	  Returns the display name of the single group found by group name and domain.
  */
  public static String getGroupInfo(String groupName, String groupDomain, OAuthClient client,
      VIDMAuthenticationConfig config) throws ResourceException, ValidationException {
    try {
      if (client.hasAccessTokenExpired()) {
        retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
      }
      ResponseType.GroupInfoResponse groupInfo = Requester.getGroupInfo(groupName, groupDomain, client, config);
      groupInfo.validateGroupInfoResponse();
      // Same count rule as getGroupDomainById, with the group name and domain in the messages.
      if (groupInfo.getTotalResults() != 1) {
        if (groupInfo.getTotalResults() > 1) {
          String message = String.format(
              "Multiple groups with name %s found in domain %s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s",
              groupName, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
          logger.info(message);
          throw new MultipleGroupFoundException(message);
        } else {
          String message = String.format(
              "No groups with name %s found in domain %s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s",
              groupName, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
          logger.info(message);
          throw new GroupNotFoundException(message);
        }
      } else {
        // Returns the display name of the one match, again without calling validateGroupResource.
        ResponseType.GroupResource res = groupInfo.getResources().get(0);
        return res.getDisplayName();
      }
    } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
      logger.error(String.format(
          "Could not retrieve group information. group name:%s, domain:%s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s. %s",
          groupName, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
          e.getMessage()));
      throw new ResourceException(e.getMessage());
    } catch (CustomCertificateException e) {
      logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
          e.getMessage());
      throw new ResourceException(e.getMessage());
    }
  }

  /*
    Returns the display names of the valid groups in the given domain whose names start with the given prefix.
  */
  public static List<String> getGroupNamesByPrefix(String groupPrefix, String groupDomain, OAuthClient client,
      VIDMAuthenticationConfig config) throws ResourceException, ValidationException {
    try {
      if (client.hasAccessTokenExpired()) {
        retrieveOAuthAccessToken(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(), client);
      }
      ResponseType.GroupInfoResponse groupInfo =
          Requester.getGroupInfoByPrefix(groupPrefix, groupDomain, client, config);
      groupInfo.validateGroupInfoResponse();
      // A total of 0 or less raises GroupNotFoundException. A positive total whose entries all
      // fail validateGroupResource still returns an empty list.
      if (groupInfo.getTotalResults() <= 0) {
        String message = String.format(
            "No groups with prefix %s found in domain %s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s",
            groupPrefix, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId());
        logger.info(message);
        throw new GroupNotFoundException(message);
      } else {
        List<String> groupNames = new ArrayList<>();
        for (ResponseType.GroupResource resource : groupInfo.getResources()) {
          try {
            resource.validateGroupResource();
            groupNames.add(resource.getDisplayName());
          } catch (ValidationException e) {
            continue;
          }
        }
        return groupNames;
      }
    } catch (RequestFailureException | OAuthClientException | MalformedURLException e) {
      logger.error(String.format(
          "Could not retrieve group information. group prefix:%s, domain:%s. Workspace ONE Access hostname: %s, tenant:%s, clientId:%s. %s",
          groupPrefix, groupDomain, config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
          e.getMessage()));
      throw new ResourceException(e.getMessage());
    } catch (CustomCertificateException e) {
      logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), client.getClientId(),
          e.getMessage());
      throw new ResourceException(e.getMessage());
    }
  }

  /*
	  Returns CONNECTED if the current access token works or a new one can be retrieved, DISCONNECTED if no
	  access token can be retrieved, and UNCONFIGURED if the integration is disabled or has no client secret.
  */
  public static Constants.VIDMConnectionState checkVIDMState(VIDMAuthenticationConfig config) {
    // Both conditions are required. A disabled integration, or one without a stored secret,
    // returns UNCONFIGURED without any network call.
    if (config.isEnabled() && config.getAuthClientSecretIsSet()) {
      OAuthClient client = OAuthClient.INSTANCE.getInstance(config);
      try {
        // An unexpired token is probed with a version request, and only its success returns
        // CONNECTED; the version data itself is ignored. An expired token skips the probe.
        if (!client.hasAccessTokenExpired()) {
          Requester.getVIDMVersion(config.getAuthVIDMDomain(), config.getVidmPort(), config.getAuthVIDMTenant(),
              client.getAccessToken());
          return Constants.VIDMConnectionState.CONNECTED;
        }
      } catch (MalformedURLException e) {
        // Probe failures are only logged. Control then falls through to a token renewal, which
        // decides the result.
        logger.error(String.format(
                "Could not validate OAuth Access Token info. hostname:%s, tenant: %s. %s",
                config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), e.getMessage()));
      } catch (CustomCertificateException e) {
          logCustomCertificateException(config.getAuthVIDMDomain(), config.getAuthVIDMTenant(),
                  OAuthClient.INSTANCE.getClientId(), e.getMessage());
      } catch (RequestFailureException e) {
        logger.error(
            String.format("Could not retrieve Workspace ONE Access version information. hostname:%s, tenant:%s. %s",
                config.getAuthVIDMDomain(), config.getAuthVIDMTenant(), e.getMessage()));
      }
      try {
          // Renewal stores the new token on the client returned by getInstance. A state check can
          // therefore change the token that later calls use. Success means CONNECTED even when the
          // probe failed or was skipped; any renewal failure means DISCONNECTED.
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
     * Function that validates access token.
     */
    public static void validateAccessToken(String accessToken, String hostname, int port)
            throws OAuthClientException, ValidationException {
        try {
            // Runs before every decode with the server's host and port. A MalformedURLException
            // from this setup, like a SuiteTokenException from decoding, becomes
            // OAuthClientException.
            suiteConfig.initInstance(hostname, port);
            SuiteToken suiteToken = SuiteToken.decodeSuiteToken(accessToken);
            // Three cases lead to the same ValidationException: a null decode result, a token that
            // isValid(true) rejects, and a token without the user scope.
            if (suiteToken == null || !suiteToken.isValid(true) || !suiteToken.hasScope("user")) {
                logger.error(String.format(
                        "Retrieved Workspace ONE Access OAuth access token is not valid. hostname : %s",
                        hostname));
                throw new ValidationException("Workspace ONE Access access token is not valid.");
            }
        } catch (SuiteTokenException | MalformedURLException e) {
            logger.error(String.format("Could not decode OAuth access token. hostname : %s, port: %d",
                    hostname, port));
            throw new OAuthClientException(e.getMessage());
        }
    }

  /**
   * Logs the server's version and build number after a client is created. It catches and logs
   * every failure, and having no throws clause it cannot throw a checked exception to its caller.
   */
  public static void logVIDMInformation(String hostname, int port, String tenant, String sessionToken, String clientId) {
  	try {
  		ResponseType.VersionInfoResponse versionInfo = Requester.getVIDMVersion(hostname, port, tenant, sessionToken);
		// An incomplete version reply is logged as a warning rather than an error.
		versionInfo.validateVersionInfoResponse();
		logger.info(String.format("Workspace ONE Access version. Successfully connected to server %s:%s"
				 + ", tenant:%s, clientId:%s, version:%s, buildNumber:%s", hostname, port, tenant, clientId, versionInfo.getVersion(), versionInfo.getBuildNumber()));
	} catch (ValidationException e) {
      logger.warn(String.format(
      		"Workspace ONE Access version. Could not validate version information. hostname:%s, tenant:%s, clientId:%s. %s",
      		hostname, tenant, clientId, e.getMessage()));
	} catch (RequestFailureException e) {
	  logger.error(String.format(
		  "Workspace ONE Access version. Could not retrieve version information. hostname:%s, tenant:%s, clientId:%s. %s",
		  hostname, tenant, clientId, e.getMessage()));
	} catch (MalformedURLException e) {
	  logger.error(String.format(
		  "Could not retrieve version information due to malformed URL. hostname: %s, port: %d, tenant: %s, clientId: %s. %s",
		  hostname, port, tenant, clientId, e.getMessage()));
	} catch (CustomCertificateException e) {
      // No client id is passed here, so the user/client slot of the certificate message reads
      // null.
      logCustomCertificateException(hostname, tenant, null, e.getMessage());
	}
  }

  /**
   * Shared formatter for certificate failures. The third argument fills the user/client slot:
   * vIDMLogin passes a user name, and the OAuth and lookup methods pass a client id.
   */
  private static void logCustomCertificateException(String hostname, String tenant, String username, String exceptionMessage) {
      logger.error(String.format("Workspace ONE Access connection certificate error. hostname:%s, tenant:%s,"
                      + " user/client:%s. %s ",
              hostname, tenant, username, exceptionMessage));
  }

  // returns Login URL that can be used for an HTTP redirect
  public static String getLoginUrl(VIDMAuthenticationConfig vidmAuthConfig) throws MalformedURLException {
      // Delegates to Requester. A MalformedURLException from building the URL reaches the caller
      // unchanged.
      return Requester.getLoginUrl(vidmAuthConfig);
  }
}
