/*
 * Checks a login and password against locally stored users and returns the matching User with the
 * request's password attached. A failed lookup or a locked account is rejected as an
 * authentication failure. Database and RBAC errors are rethrown as provider errors carrying a
 * localized message.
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
        this.userDao = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders(authConfig));
    }

    @Override
    public User authenticate(AuthenticationRequest req) throws AuthenticationException {
        try {
            // The third argument is true for every request except a first-time check.
            RBACUser rbacUser = userDao.authenticateLocalUser(req.login, req.password, !req.firstTimeCheck);
            if (rbacUser == null) {
                throw new AuthenticationFailedException("Invalid username or password.");
            }
            User user = User.fromRBACUser(rbacUser);
            // The lock is tested only after the credentials matched, so a locked account with a
            // wrong password still reports an invalid username or password.
            if (user.getAuthStatus().isLocked()) {
                throw new AuthenticationFailedException("Account is locked");
            }
            user.setPassword(req.password);

            return user;
        } catch (CassandraException | RBACException e) {
            throw new AuthenticationProviderException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.local.LocalAuthenticator.errorOccurredAcccessingDatabase"), e);
        }
    }

}
