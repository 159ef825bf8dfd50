/*
 * Checks a login against locally stored users through a DAO built from the configured directory
 * providers. It rejects unknown credentials and locked accounts, and turns database or role-access
 * errors into a provider exception with a localized message.
 */
package com.vmware.loginsight.aaa.local;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationProviderException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.IAuthenticator;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

public class LocalAuthenticator implements IAuthenticator {
  private final RBACUserDAO userDao;
  
  public LocalAuthenticator(AuthenticationConfig authConfig) {
    userDao = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders(authConfig));
  }

  @Override
  public User authenticate(AuthenticationRequest req) throws AuthenticationException {
    try {
      // A null result means the login and password matched no local user; it is reported with the
      // same generic message either way.
      RBACUser rbacUser = userDao.authenticateLocalUser(req.login, req.password);
      if (rbacUser == null) {
        throw new AuthenticationFailedException("Invalid username or password.");
      }
      User user = User.fromRBACUser(rbacUser);
      
      // The lock check runs only after the credentials match, so a wrong password on a locked
      // account still gets the generic message.
      if (user.getAuthStatus().isLocked()) {
        throw new AuthenticationFailedException("Account is locked");
      }
      
      // The request's password is copied onto the returned user.
      user.setPassword(req.password);
      return user;
    } catch (CassandraException | RBACException e) {
      throw new AuthenticationProviderException(I18nUtil.getMessage("com.vmware.loginsight.aaa.local.LocalAuthenticator.errorOccurredAcccessingDatabase"), e);
    }
  }
  
}
