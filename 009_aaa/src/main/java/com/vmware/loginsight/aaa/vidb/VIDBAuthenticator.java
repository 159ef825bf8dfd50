/*
 * Authenticates VIDB single sign-on users from a directory query result. It looks up the stored
 * record by user name, creates one when none exists and the user belongs to an imported group, and
 * returns the User tagged with the VIDB method. Users who are neither imported nor members of an
 * imported group are rejected with UserNotFoundException.
 */
package com.vmware.loginsight.aaa.vidb;

import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.sso.SSOAuthenticator;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryProvider;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

public class VIDBAuthenticator extends SSOAuthenticator {

    private final VIDBAuthenticationConfig authenticationConfig;

    public VIDBAuthenticator(VIDBAuthenticationConfig authenticationConfig) {
        this.authenticationConfig = authenticationConfig;
    }

    @Override
    public User authenticate(DirectoryQueryResult userInfo) throws CassandraException, RBACException, UserNotFoundException {
        User userInDirectory = userInfo.user;
        // The DAO and the provider behind it are built anew on every call from the held config.
        RBACUserDAO userDAO = new RBACUserDAO(directoryProvider());
        RBACUser userInDb = lookupUserInDb(userInDirectory, userDAO);
        // The group check runs only when the lookup found no record, so a user who is already
        // stored never triggers a group query.
        if (userInDb == null && containsLocalSSOGroup(userInfo.groups)) {
            userInDb = createUserInDb(userInDirectory, userDAO);
        }
        User user = User.fromRBACUser(userInDb);
        // Reached when neither the lookup nor the creation produced a usable record.
        if (user == null) {
            throw new UserNotFoundException("User is not imported or doesn't belong to any imported group");
        }
        user.setAuthMethod(AuthenticationMethod.VIDB);
        return user;
    }

    @Override
    protected DirectoryType directoryType() {
        return DirectoryType.VIDB;
    }

    @Override
    protected DirectoryProvider directoryProvider() {
        // A new provider is built on each call; nothing is cached between calls.
        return new VIDBDirectoryProvider(authenticationConfig);
    }

}
