/*
 * Gives each user a fresh auth history built from the user id and the current time, and sets the
 * user's auth status to ACTIVE.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.db.data.UserAuthHistory;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Create user auth history and set user auth status to active for all users.
 *
 */
public class CreateUserAuthHistoryMigrationTask extends CassandraMigrationTask{
    private static final Logger logger = CustomLogger.getLogger(CreateUserAuthHistoryMigrationTask.class);


    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        List<RBACUser> users = new RBACUserDAO().getAllUsers();
        // Read once, so every user gets the same timestamp.
        long currentTime = System.currentTimeMillis();
        for (RBACUser user : users) {
            // The one timestamp fills both time arguments; the other two arguments are 0 and 0L.
            UserAuthHistory history = new UserAuthHistory(user.getId(), 0, 0L, currentTime, currentTime);
            user.setAuthHistory(history);
            user.setAuthStatus(UserAuthStatus.ACTIVE);
        }
    }
}
