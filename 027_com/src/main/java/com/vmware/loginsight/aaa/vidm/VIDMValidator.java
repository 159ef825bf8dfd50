/*
 * A thin layer over VIDMConnector that checks users, credentials, groups and connection state
 * against VIDM using the held config and the shared OAuthClient. setConfiguration swaps the config
 * and re-registers its credentials on the shared client.
 */
package com.vmware.loginsight.aaa.vidm;

import com.vmware.loginsight.aaa.vidm.commons.Constants;
import com.vmware.loginsight.aaa.vidm.commons.ResponseType;
import com.vmware.loginsight.aaa.vidm.exception.ResourceException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;

public class VIDMValidator {

  private OAuthClient client;
  private VIDMAuthenticationConfig authConfig;

  public VIDMValidator(VIDMAuthenticationConfig authConfig) {
    this.authConfig = authConfig;
    // Throws IllegalArgumentException on incomplete client credentials and overwrites those held
    // by the shared client.
    this.client = OAuthClient.INSTANCE.getInstance(authConfig);
  }

  /**
   * Builds the user as VIDMDirectoryProvider does, except the role is NON_USER instead of null.
   */
  public User validateUser(String userName, String userDomain) throws ResourceException, ValidationException {
    ResponseType.UserResource user = VIDMConnector.getUserInfo(userName, userDomain, client, authConfig);
    String email = "";
    if (user.getEmails() != null && !user.getEmails().isEmpty()) {
      email = user.getEmails().get(0).getValue();
    }
    User validatedUser = new User(AuthenticationMethod.VIDM, user.getUserName(), null, email, user.getWorkspace().getDomain(),
        user.getWorkspace().getUserPrincipalName(), UserRole.NON_USER, UserAuthStatus.ACTIVE);
    return validatedUser;
  }

  public Boolean validateCredentials(String userName, String userDomain, String password) throws ResourceException, ValidationException{
    // The connector's answer is passed through as is; VIDMAuthenticator treats it as the login
    // decision.
    return VIDMConnector.validateCredentials(userName, userDomain, password, client, authConfig);
  }

  public Group validateGroup(Group group) throws ResourceException, ValidationException {
    // The returned group keeps the requested domain but takes its name from VIDM's answer.
    String groupName = VIDMConnector.getGroupInfo(group.getName(), group.getDomain(), client, authConfig);
    return new Group(DirectoryType.VIDM, group.getDomain(), groupName, UserRole.NON_USER);
  }

  public Constants.VIDMConnectionState checkVIDMState() {
    // Uses only the config, not the OAuth client.
    return VIDMConnector.checkVIDMState(authConfig);
  }

  public void setConfiguration(VIDMAuthenticationConfig config) {
    // The config is replaced before the client call, so if getInstance throws, the new config is
    // still kept.
    this.authConfig = config;
    this.client = OAuthClient.INSTANCE.getInstance(authConfig);
  }
  
  protected VIDMAuthenticationConfig getAuthConfig() {
    return authConfig;
  }
}
