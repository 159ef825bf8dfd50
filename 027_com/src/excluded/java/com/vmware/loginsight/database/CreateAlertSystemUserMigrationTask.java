/*
 * Creates the internal user that the alert system runs as, named "System" and placed in the
 * super-admin group. The group id comes from a new AuthenticationConfig, the group is loaded
 * through RBACGroupDAO, and the user is written through RBACUserDAO. The client passed in is not
 * used.
 */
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

public class CreateAlertSystemUserMigrationTask extends CassandraMigrationTask {


    private final static Logger logger = CustomLogger.getLogger(CreateAlertSystemUserMigrationTask.class);

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        try {
            AuthenticationConfig authenticationConfig = new AuthenticationConfig();

            RBACUserDAO rbacUserDAO = new RBACUserDAO();
            // The group DAO is given the same user DAO instance that creates the user below.
            RBACGroupDAO rbacGroupDAO = new RBACGroupDAO(rbacUserDAO);

            RBACGroup superAdmin = rbacGroupDAO.getGroup(authenticationConfig.getADAuthConfig().getSuperAdminGroupId());

            logger.info("Creating internal system user to be used by alert system.");
            rbacUserDAO.createAlertSystemUser(
                "System",
                new TinySet<>(superAdmin));
        }
        catch (Exception e) {
            // Any failure is wrapped as CustomChangeException before it reaches the inherited
            // execute.
            throw new CustomChangeException(e);
        }
    }
}
