package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACGroup;

import liquibase.exception.CustomChangeException;

import org.apache.logging.log4j.Logger;

/**
 * Create the default user in the Super Admin group when there are no users yet.
 *
 */
public class CreateDefaultUserMigrationTask extends CassandraMigrationTask {
    private static final Logger logger = CustomLogger.getLogger(CreateDefaultUserMigrationTask.class);

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {

        // Config lookup sits inside the try, so its failures also surface as
        // CustomChangeException.
        try {
            final AuthenticationConfig authenticationConfig = new AuthenticationConfig();
            RBACUserDAO rbacUserDAO = new RBACUserDAO();

            // if there are already users in system then do not create a new default user
            if (rbacUserDAO.getNumberOfUsers() > 0) {
                return;
            }
            RBACGroupDAO rbacGroupDAO = new RBACGroupDAO(rbacUserDAO);

            // Assign Super Admin group
            RBACGroup superAdmin = rbacGroupDAO.getGroup(authenticationConfig
                    .getADAuthConfig().getSuperAdminGroupId());
            // The new default user gets the Super Admin group.
            rbacUserDAO.createDefaultUser(new TinySet<>(superAdmin));
        } catch (Exception e) {
            // Any failure, including a missing group, fails the change through
            // CustomChangeException.
            throw new CustomChangeException(e);
        }
    }
}
