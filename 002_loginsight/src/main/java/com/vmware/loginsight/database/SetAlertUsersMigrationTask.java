/*
 * Gives alerts that are owned by the system user and have no content pack namespace a real local
 * owner. The owner is the local user named "admin". Failing that, it is the first DEFAULT-type
 * user from getAllUsers whose groups contain the super admin group named in the AD authentication
 * config. With neither, no alert changes. Any Exception is logged as a warning and caught here, so
 * it does not propagate out of the task.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

public class SetAlertUsersMigrationTask extends CassandraMigrationTask {
    private static final Logger logger = CustomLogger.getLogger(SetAlertUsersMigrationTask.class);

    @Override
    protected void migrationTask(CassandraClient cassandraClient) throws Exception {
        try {

            AuthenticationConfig authenticationConfig = new AuthenticationConfig();

            RBACUserDAO userDAO = new RBACUserDAO();
            RBACGroupDAO groupDAO = new RBACGroupDAO(userDAO);

            // Looked up before it is known to be needed. A failure here ends the whole task
            // through the catch below, even when a user named "admin" exists.
            RBACGroup superAdminGroup = groupDAO.getGroup(authenticationConfig.getADAuthConfig().getSuperAdminGroupId());

            RBACUser adminUser = userDAO.findLocalUser("admin");

            if (adminUser == null) {
                logger.info("Could not find user with name \"admin\". Proceeding to super admin group user search.");

                for (RBACUser user: userDAO.getAllUsers()) {
                    // Keeps the first match in getAllUsers order, so with several qualifying users
                    // the chosen owner depends on that order. Group membership relies on RBACGroup
                    // equality through contains.
                    if (user.getType() == AuthenticationMethod.DEFAULT && user.getGroups().contains(superAdminGroup)) {
                        adminUser = user;
                        break;
                    }
                }
            }
            if (adminUser == null) {
                logger.warn("Could not find local user in super admin group. Giving up.");
                return;
            }

            AlertDAO alertDAO = new AlertDAO();

            for (Alert alert : alertDAO.getAllAlerts()) {
                // The null test must come first because getOwner().getUuid() is dereferenced next.
                // Alerts with a non-empty content pack namespace keep the system owner.
                if (alert.getOwner() != null && alert.getOwner().getUuid().equals(AlertDAO.SYSTEM_USER_UUID)
                        && StringUtils.empty(alert.getContentPackNamespace())) {

                   alertDAO.setAlertUsers(alert, adminUser.getId());
                }
            }
        } catch (Exception e) {
            logger.warn("An exception occurred when changing alert owners. Giving up.", e);
        }
    }
}
