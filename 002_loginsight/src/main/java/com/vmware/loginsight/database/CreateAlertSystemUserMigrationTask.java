/*
 * Creates the alert user "System" in the Super Admin group, then passes each alert whose owner is
 * set and is not the system user to migrateAlertUser. Any exception is wrapped in a
 * CustomChangeException.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACGroup;

import java.util.List;

import liquibase.exception.CustomChangeException;

import org.apache.logging.log4j.Logger;

/**
 * Create alert system user "System" and migrate the owners of existing alerts.
 */
public class CreateAlertSystemUserMigrationTask extends CassandraMigrationTask {
    private static final Logger logger = CustomLogger.getLogger(CreateAlertSystemUserMigrationTask.class);

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {

        try {
            final AuthenticationConfig authenticationConfig = new AuthenticationConfig();
            RBACUserDAO rbacUserDAO = new RBACUserDAO();
            // The group DAO is built on the same user DAO that creates the system user.
            RBACGroupDAO rbacGroupDAO = new RBACGroupDAO(rbacUserDAO);

            // Assign Super Admin group
            RBACGroup superAdmin = rbacGroupDAO.getGroup(authenticationConfig.getADAuthConfig().
                    getSuperAdminGroupId());
            // The Super Admin group id comes from the AD authentication config, and the new user
            // gets a set holding only that group.
            rbacUserDAO.createAlertSystemUser("System", new TinySet<>(superAdmin));

            AlertDAO alertDAO = new AlertDAO();
            List<Alert> alerts = alertDAO.getAllAlerts();
            for (Alert alert : alerts) {
                // Alerts with no owner are left unchanged; the null check also guards the getUuid
                // call.
                if (alert.getOwner() != null) {
                    // Alerts already owned by the system user's UUID are skipped.
                    if (!AlertDAO.SYSTEM_USER_UUID.equals(alert.getOwner().getUuid())) {
                        alertDAO.migrateAlertUser(alert, false);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
