/*
 * A directory provider backed by VIDM. It turns user, group and login lookups into VIDMConnector
 * calls using its config and the shared OAuthClient, and maps the responses to VIDM-typed Groups
 * with the NON_USER role and active VIDM Users. The interface overrides wrap
 * AuthenticationException in RBACException, while the public helpers wrap connector validation and
 * resource errors in AuthenticationException. Users can be looked up by name and domain or by a
 * browser login code.
 */
package com.vmware.loginsight.aaa.vidm;

import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.krb5.DomainServerResolver;
import com.vmware.loginsight.aaa.vidm.commons.ResponseType;
import com.vmware.loginsight.aaa.vidm.exception.CredentialsException;
import com.vmware.loginsight.aaa.vidm.exception.ForbiddenException;
import com.vmware.loginsight.aaa.vidm.exception.LoginException;
import com.vmware.loginsight.aaa.vidm.exception.NotFoundException;
import com.vmware.loginsight.aaa.vidm.exception.ResourceException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryProvider;
import com.vmware.loginsight.rbac.RBACException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

public class VIDMDirectoryProvider implements DirectoryProvider {

  final protected VIDMAuthenticationConfig authConfig;
  final protected OAuthClient client;

  public VIDMDirectoryProvider(VIDMAuthenticationConfig authConfig) {
    this.authConfig = authConfig;
    // Throws IllegalArgumentException if the config lacks client credentials, and overwrites the
    // credentials on the shared client.
    this.client = OAuthClient.INSTANCE.getInstance(authConfig);
  }

  @Override
  public Collection<Group> queryUserGroups(String userName, String domain)
      throws RBACException {
    try {
      // A full user lookup is run just to obtain its groups.
      return queryUserInfo(userName, domain).groups;
    } catch (AuthenticationException e) {
      throw new RBACException(e.getMessage(), e);
    }
  }

  @Override
  public Collection<Group> queryGroups(String prefix, String domain) throws RBACException {
    try {
      return searchGroups(prefix, domain);
    } catch (AuthenticationException e) {
      throw new RBACException(e.getMessage(), e);
    }
  }

  /**
   * Each matching name becomes a group in the requested domain, since only names come back.
   */
  public List<Group> searchGroups(String groupPrefix, String groupDomain) throws AuthenticationException {
    ArrayList<Group> groups = new ArrayList<>();
    try {
        List<String> names = VIDMConnector.getGroupNamesByPrefix(groupPrefix, groupDomain, client, authConfig);
        for (String name : names) {
          groups.add(new Group(DirectoryType.VIDM, groupDomain, name, UserRole.NON_USER));
        }
        return groups;
    } catch (ResourceException | ValidationException e) {
      throw new AuthenticationException(e);
    }
  }

  public DirectoryQueryResult queryUserInfo(String userName, String userDomain) throws AuthenticationException {
    try {
      ResponseType.UserResource userInfo = VIDMConnector.getUserInfo(userName, userDomain, client, authConfig);
      List<ResponseType.UserResource.Group> vIDMGroups = userInfo.getGroups();
      List<Group> groups = new ArrayList<>();
      // Each group's domain is resolved by its id through a separate connector call, so N groups
      // cost N extra requests.
      for (ResponseType.UserResource.Group group : vIDMGroups) {
        String domain = VIDMConnector.getGroupDomainById(group.getValue(), client, authConfig);
        // When the id lookup yields no domain, the user's requested domain is used instead.
        if (domain != null)
          groups.add(new Group(DirectoryType.VIDM, domain, group.getDisplay(), UserRole.NON_USER));
        else
          groups.add(new Group(DirectoryType.VIDM, userDomain, group.getDisplay(), UserRole.NON_USER));
      }
      User user = createUser(userInfo);
      return new DirectoryQueryResult(user, groups);
    } catch (ValidationException | ResourceException e) {
      throw new AuthenticationException(e);
    }
  }

  /**
   * Validates the browser code against the configured VIDM domain, port and tenant to get a user
   * id, then fetches that user by id. Connector exceptions propagate unwrapped.
   */
  public DirectoryQueryResult queryUserInfoByBrowserCode(String code) throws ValidationException, LoginException, ResourceException {
    String userId = VIDMConnector.validateLoginCode(authConfig.getAuthVIDMDomain(), authConfig.getVidmPort(),
        authConfig.getAuthVIDMTenant(), code, client);
    ResponseType.UserResource userInfo = VIDMConnector.getUserInfo(userId, client, authConfig);
    List<ResponseType.UserResource.Group> vIDMGroups = userInfo.getGroups();
    List<Group> groups = new ArrayList<>();
    for (ResponseType.UserResource.Group group : vIDMGroups) {
      String domain = VIDMConnector.getGroupDomainById(group.getValue(), client, authConfig);
      // Unlike queryUserInfo, groups whose domain cannot be resolved are dropped rather than given
      // a fallback domain.
      if (domain != null)
        groups.add(new Group(DirectoryType.VIDM, domain, group.getDisplay(), UserRole.NON_USER));
    }
    User user = createUser(userInfo);
    return new DirectoryQueryResult(user, groups);
  }

  /**
   * Takes the first email, or "" when there is none, and the domain and UPN from the workspace;
   * password and role are left null and the status is ACTIVE.
   */
  private User createUser(ResponseType.UserResource userInfo) {
    String email = "";
    if (userInfo.getEmails() != null && !userInfo.getEmails().isEmpty()) {
      email = userInfo.getEmails().get(0).getValue();
    }
    return new User(AuthenticationMethod.VIDM, userInfo.getUserName(), null, email, userInfo.getWorkspace().getDomain(),
        userInfo.getWorkspace().getUserPrincipalName(), null, UserAuthStatus.ACTIVE);
  }

  @Override
  public String getDefaultDomain() {
    return authConfig.getAuthVIDMDomain();
  }

  @Override
  public boolean isDirectoryAvailable() {
    // Availability depends only on the configured auth method; VIDM is not contacted.
    return (authConfig.getAuthMethod() == AuthenticationMethod.VIDM);
  }

  @Override
  public AuthenticationMethod getAuthenticationMethod() {
    return AuthenticationMethod.VIDM;
  }

  /**
   * Logs in to VIDM with the full username and, on success, returns the directory user from
   * queryUserInfo; returns null when login yields no session token.
   */
  public User authenticateUser(String username, String password) throws ForbiddenException, CredentialsException, LoginException,
      CustomCertificateException, ValidationException, NotFoundException, AuthenticationException {
    String sessionToken = VIDMConnector.vIDMLogin(authConfig.getAuthVIDMDomain(), authConfig.getVidmPort(),
        authConfig.getAuthVIDMTenant(), username, password);
    if (sessionToken != null) {
      // Example: "bob@corp" gives "bob" and "corp"; "bob" and "bob@" both give domain "", since
      // split without a limit drops trailing empty parts.
      String[] nameAndDomain = username.split("@");
      String name = nameAndDomain[0];
      String domain = nameAndDomain.length > 1 ? nameAndDomain[1] : "";
      // The session token is used only as a success signal; the lookup goes through the OAuth
      // client.
      DirectoryQueryResult queryResult = queryUserInfo(name, domain);
      return queryResult.user;
    } else
      return null;
  }

  /**
   * Protected so a subclass can supply a different resolver.
   */
  protected DomainServerResolver getDomainServerResolver() throws NamingException {
    return new DomainServerResolver();
  }
}
