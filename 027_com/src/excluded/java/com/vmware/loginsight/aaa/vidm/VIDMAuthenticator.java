/*
 * Authenticates users against VMware Identity Manager (VIDM). The request overload checks
 * credentials with a VIDMValidator, fetches user and group info from a VIDM directory provider,
 * and hands the result to the other overload, which maps the directory user onto a stored RBAC
 * user. When no stored user exists, one is created if any of the user's groups is imported as a
 * VIDM group, or, with AD imitation enabled, an AD user with the same domain, name and UPN is
 * looked up instead. Each call builds a fresh provider from the config held by the instance.
 */
package com.vmware.loginsight.aaa.vidm;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.IAuthenticator;
import com.vmware.loginsight.aaa.vidm.exception.ResourceException;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class VIDMAuthenticator implements IAuthenticator {

  private static final Logger logger = CustomLogger.getLogger(VIDMAuthenticator.class);
  private final AuthenticationConfig authConfig;
  
  public VIDMAuthenticator(AuthenticationConfig authConfig) {
    this.authConfig = authConfig;
  }
  
  /**
   * The stored user is looked up by the directory's domain, user name and UPN; a miss triggers the
   * creation or AD fallback below.
   */
  public User authenticate(DirectoryQueryResult userInfo) throws CassandraException, RBACException, UserNotFoundException {
    VIDMDirectoryProvider vIDMAuth = makeVidmProvider();
    User userInDirectory = userInfo.user;
    RBACUserDAO userDAO = new RBACUserDAO(vIDMAuth);
    RBACUser userInDb = userDAO.lookupVidmUser(userInDirectory.getDomain(), userInDirectory.getUserName(), userInDirectory.getUpn()); 
    if (userInDb == null) {
      if (containsLocalVIDMGroup(userInfo.groups)) {
        userInDb = userDAO.createVidmUser(userInDirectory.getUserName(), userInDirectory.getDomain(), userInDirectory.getUpn(), userInDirectory.getEmail());
        try {
          // A failure to save the default dashboard group is only logged; the new user is still
          // returned.
          new DashboardGroupDAO().saveDashboardGroup(ContentPackUtil.defaultDashboardGroup(User.fromRBACUser(userInDb)));
        } catch (Exception e) {
          logger.error("Cannot create dashboard for VMware Identity Manager Directory user " + userInDb, e);
        }
      } else {
        // Without an imported group, the AD lookup is the only fallback; if it is disabled,
        // userInDb stays null and the call ends in UserNotFoundException.
        if (authConfig.getVIDMAuthConfig().getVidmImitateAdLogin()) {
          try {
            // The DAO is replaced by one built over all configured providers so the AD lookup can
            // run.
            userDAO = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders(authConfig));
            userInDb = userDAO.lookupAdUser(userInDirectory.getDomain(), userInDirectory.getUserName(), userInDirectory.getUpn());
          } catch (Exception e) {
            logger.error("Cannot create dashboard for VMware Identity Manager Directory user " + userInDirectory.getUserName(), e);
          }
        }
      }
    }
    
    User user = User.fromRBACUser(userInDb);
    
    // A null user at this point is reported as UserNotFoundException rather than returned.
    if (null == user) {
      throw new UserNotFoundException("User is not imported or doesn't belong to any imported group");
    }
    user.setAuthMethod(AuthenticationMethod.VIDM);
    return user;
  }
  
  /**
   * Builds (domain, name) pairs from the user's groups and asks the group DAO for stored VIDM
   * groups matching any of them. Returns true if at least one matches. A database error is logged
   * and yields false, so no user is auto-created.
   */
  private boolean containsLocalVIDMGroup(Collection<Group> groups) {
    boolean hasDirectoryGroup = false;
    List<Pair<String, String>> groupIds = new ArrayList<>(groups.size());
    for (Group queryGroup : groups) {
      groupIds.add(new Pair<String, String>(queryGroup.getDomain(), queryGroup.getName()));
    }
    try {
      List<AuthProviderUserGroup> localGroups = new RBACADGroupDAO(makeVidmProvider()).getGroups(DirectoryType.VIDM, groupIds);
      if (!localGroups.isEmpty()) {
        hasDirectoryGroup = true;
      }
    } catch (CassandraException e) {
      logger.error("Error retrieving local VMware Identity Manager group.", e);
    }
    return hasDirectoryGroup;
  }

  @Override
  public User authenticate(AuthenticationRequest req) throws AuthenticationException, UserNotFoundException {
    VIDMValidator vidmValidator = new VIDMValidator(authConfig.getVIDMAuthConfig());
    String username = "";
    String domain = "";
    // Example: "alice@corp" gives username "alice" and domain "corp"; "alice@" gives domain ""
    // because limit -1 keeps the trailing empty part; "a@b@c" gives "a" and "b" and ignores "c".
    // Without "@", the domain stays "".
    if (req.login.contains("@")) {
      String[] usernameAndDomain = req.login.split("@", -1);
      username = usernameAndDomain[0];
      domain = usernameAndDomain[1];
    } else
      username = req.login;
    User validatedUser = null;
    try {
      Boolean isValidUser = vidmValidator.validateCredentials(username, domain, req.password);
      if (isValidUser) {
        VIDMDirectoryProvider auth = makeVidmProvider();
        DirectoryQueryResult queryResult = auth.queryUserInfo(username, domain);
        validatedUser = authenticate(queryResult); // throws UserNotFoundException
      }
      // Returns null when VIDM rejects the credentials, so callers must handle a null user as a
      // failed login.
      return validatedUser;
    } catch (UserNotFoundException e) {
      // Rethrown as is, ahead of the broader catches, so callers see the not-found case directly.
      throw e;
    } catch (ResourceException e) {
      // Resource errors become AuthenticationFailedException; validation, role-access and database
      // errors become the general AuthenticationException.
      throw new AuthenticationFailedException(e);
    } catch (ValidationException | RBACException | CassandraException e) {
      throw new AuthenticationException(e);
    }
  }

  private VIDMDirectoryProvider makeVidmProvider() {
    // The cast assumes DirectoryManager returns a VIDMDirectoryProvider for a VIDM config.
    return (VIDMDirectoryProvider) DirectoryManager.getInstance().makeVidmProvider(authConfig.getVIDMAuthConfig());
  
  }
}
