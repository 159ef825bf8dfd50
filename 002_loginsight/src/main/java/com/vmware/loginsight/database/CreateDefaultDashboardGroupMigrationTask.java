/*
 * Saves a default dashboard group for each user that has none, plus one looked up with a null
 * user, and wraps any failure in a CustomChangeException.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;

import java.util.List;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

/**
 * Create default Dashboard Group per user 
 */
public class CreateDefaultDashboardGroupMigrationTask extends BaseMigrationTask {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            DashboardGroupDAO groupDao = new DashboardGroupDAO();
            List<User> allUsers = User.fromRBACUsers(new RBACUserDAO().getAllUsersNoStatus());
            // The null entry makes the loop also check, and if needed create, the group looked up
            // for a null user.
            allUsers.add(null);
            for (User user : allUsers) {
                // Existing groups are kept, so a rerun adds nothing for users already covered.
                if (groupDao.getDashboardGroupNoUserStatus(user) == null) {
                    groupDao.saveDashboardGroup(ContentPackUtil.defaultDashboardGroup(user));
                }
            }
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }

    }
}
