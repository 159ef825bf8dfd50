/*
 * Base class for single sign-on authenticators. Subclasses supply the directory type and a
 * directory provider, and the helpers here look up or create the database record for a directory
 * user and test whether any of the user's groups is imported locally. Creating a user also saves a
 * default dashboard group for it; a failure there is only logged and does not stop the login.
 */
package com.vmware.loginsight.aaa.sso;

import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.vidb.VIDBAuthenticator;
import com.vmware.loginsight.aaa.vidm.VIDMAuthenticator;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.DirectoryProvider;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public abstract class SSOAuthenticator {

    private static final Logger logger = CustomLogger.getLogger(SSOAuthenticator.class);

    public abstract User authenticate(DirectoryQueryResult userInfo) throws CassandraException, RBACException, UserNotFoundException;

    /**
     * Picks the DAO call by directoryType(): VIDM matches on domain, user name and UPN, VIDB on
     * user name alone. Any other type returns null.
     */
    protected RBACUser lookupUserInDb(User userInDirectory, RBACUserDAO userDAO) throws CassandraException {
        RBACUser userInDb = null;
        if (directoryType() == DirectoryType.VIDM)
            userInDb = userDAO.lookupVidmUser(userInDirectory.getDomain(), userInDirectory.getUserName(), userInDirectory.getUpn());
        else if (directoryType() == DirectoryType.VIDB)
            userInDb = userDAO.lookupVIDBUser(userInDirectory.getUserName());
        return userInDb;
    }

    protected RBACUser createUserInDb(User userInDirectory,  RBACUserDAO userDAO) throws CassandraException, RBACException {
        RBACUser userInDb = null;
        // Unlike the lookup, this picks the DAO call by concrete subclass rather than by
        // directoryType(). For any other subclass userInDb stays null and is still passed to
        // saveDashboardGroupOfUser.
        if (this instanceof VIDMAuthenticator)
            userInDb = userDAO.createVidmUser(userInDirectory.getUserName(), userInDirectory.getDomain(), userInDirectory.getUpn(), userInDirectory.getEmail());
        else if (this instanceof VIDBAuthenticator)
            userInDb = userDAO.createVidbUser(userInDirectory.getUserName(), userInDirectory.getEmail(), userInDirectory.getDomain());

        saveDashboardGroupOfUser(userInDb);

        return userInDb;
    }

    protected boolean containsLocalSSOGroup(Collection<Group> groups) {
        // Each group becomes a (domain, name) pair, the key used to find the matching local group
        // records.
        List<Pair<String, String>> groupIds = groups.stream().map(group -> new Pair<>(group.getDomain(), group.getName())).collect(Collectors.toList());
        try {
            List<AuthProviderUserGroup> localGroups = new RBACADGroupDAO(directoryProvider()).getGroups(directoryType(), groupIds);
            // True as soon as at least one of the given groups has a local record of this
            // directory type.
            if (localGroups.isEmpty()) {
                return false;
            }
            return true;
        } catch (CassandraException e) {
            logger.error("Error retrieving local SSO group of type {}", directoryType(), e);
            // A storage error counts as having no local group, so callers that gate user creation
            // on this result will not create the user.
            return false;
        }
    }

    protected abstract DirectoryType directoryType();

    protected abstract DirectoryProvider directoryProvider();

    private static void saveDashboardGroupOfUser(RBACUser userInDb) {
        try {
            // The dashboard group is built from the stored record converted back into a User.
            new DashboardGroupDAO().saveDashboardGroup(ContentPackUtil.defaultDashboardGroup(User.fromRBACUser(userInDb)));
        } catch(Exception e) {
            // Log exception and ignore, not being able to save this dashboard group is not enough to fail a login
            logger.error("Cannot create dashboard for SSO user {}", userInDb, e);
        }
    }

}
