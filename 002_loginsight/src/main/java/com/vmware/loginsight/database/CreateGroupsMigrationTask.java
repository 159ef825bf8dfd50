/*
 * Creates the built-in RBAC groups when they are missing. If no group has the Super Admin id from
 * the AD config, it inserts the group row and its index entry, reads the group back and adds every
 * capability. If the default user group is missing, it does the same with the analytics and
 * dashboard capabilities. In that case it also creates the view-only admin and dashboard user
 * groups through the DAO.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACGroup;

import java.util.HashSet;

public class CreateGroupsMigrationTask extends CassandraMigrationTask {
    /**
     * Kept in a field so getCassandraClient and the index inserts below use one instance.
     */
    private final CassandraClient cassandraClient = new CassandraClient();
    
    @Override
    public CassandraClient getCassandraClient() {
        return cassandraClient;
    }
    
    @Override
    public void migrationTask(final CassandraClient client) throws Exception {

        final AuthenticationConfig authenticationConfig = new AuthenticationConfig();

        RBACGroupDAO rbacGroupDAO = new RBACGroupDAO();

        RBACGroup superAdminGroup = rbacGroupDAO
                .getGroup(authenticationConfig.getADAuthConfig().getSuperAdminGroupId());

        if (superAdminGroup == null) {
            // The group row goes in through a raw CQL insert with required set to true; the
            // description is a message key.
            client.execute("insert into group (id, name, description, required) values (?, ?, ?, ?)",
                    authenticationConfig.getADAuthConfig().getSuperAdminGroupId(),
                    RBACGroup.DEFAULT_ROLE_NAME_SUPER_ADMIN,
                    "com.vmware.loginsight.database.superAdminDescription", true);

            // The id is also written to the group index, apart from the row itself.
            cassandraClient.insert.into(RBACGroupDAO.GROUP_INDEX, RBACGroupDAO.GROUP_ID)
                    .values(authenticationConfig.getADAuthConfig().getSuperAdminGroupId()).exec();

            // Read back after both inserts to get a group object on which the capabilities are
            // added.
            superAdminGroup = rbacGroupDAO
                    .getGroup(authenticationConfig.getADAuthConfig().getSuperAdminGroupId());

            // Assign Super admin group with all capabilities
            superAdminGroup.addCapabilities(new HashSet<>(Capability.getAllCapabilities()));
        }

        RBACGroup defaultGroup = rbacGroupDAO
                .getGroup(authenticationConfig.getADAuthConfig().getDefaultUserGroupId());

        if (defaultGroup == null) {
            // The same two inserts as for Super Admin, but with required set to false.
            client.execute("insert into group (id, name, description, required) values (?, ?, ?, ?)",
                    authenticationConfig.getADAuthConfig().getDefaultUserGroupId(),
                    RBACGroup.DEFAULT_ROLE_NAME_USER,
                    "com.vmware.loginsight.database.userDescription", false);

            cassandraClient.insert.into(RBACGroupDAO.GROUP_INDEX, RBACGroupDAO.GROUP_ID)
                    .values(authenticationConfig.getADAuthConfig().getDefaultUserGroupId()).exec();

            defaultGroup = rbacGroupDAO
                    .getGroup(authenticationConfig.getADAuthConfig().getDefaultUserGroupId());

            // Assign default group with the analytics and dashboard capabilities
            defaultGroup.addCapabilities(new TinySet<>(Capability.fromId("ANALYTICS"), Capability.fromId("DASHBOARD")));

            // These two groups are created only when the default group was missing, so they are
            // tied to that first creation.
            rbacGroupDAO.createGroup(RBACGroup.DEFAULT_ROLE_NAME_VIEW_ADMIN,
                    "com.vmware.loginsight.database.viewOnlyAdminDescription",
                    new TinySet<>(Capability.fromId("VIEW_ADMIN"),
                            Capability.fromId("EDIT_SHARED"),
                            Capability.fromId("ANALYTICS"),
                            Capability.fromId("DASHBOARD")),
                    new TinySet<>());

            rbacGroupDAO.createGroup(RBACGroup.DEFAULT_ROLE_NAME_DASHBOARD_USER,
                    "com.vmware.loginsight.database.dashboardUserDescription",
                    new TinySet<>(Capability.fromId("DASHBOARD")),
                    new TinySet<>());
        }
    }
}
