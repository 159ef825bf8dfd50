/*
 * Ensures the built-in RBAC groups exist: the super-admin group and the default user group, each
 * with its id taken from the AD authentication config. A missing group is inserted into the group
 * table, its id is added to the group index, and the group is reloaded so its capabilities can be
 * set. When the default user group is missing, the view-only admin and dashboard user groups are
 * created as well, so those two are only added on a run where the default group was absent.
 * Existing groups are left unchanged, so a rerun with both groups present does nothing.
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

public class CreateGroupsMigrationTask extends CassandraMigrationTask
{
    /**
     * Built once per task and returned from getCassandraClient, so every retry by the inherited
     * execute reuses this same client. The index inserts below also go through this client rather
     * than the one passed in.
     */
    private final CassandraClient cassandraClient = new CassandraClient();
    
    public CreateGroupsMigrationTask()
    {
        super();
    }
    
    @Override
    public CassandraClient getCassandraClient()
    {
        return cassandraClient;
    }
    
    @Override
    public void migrationTask(CassandraClient client) throws Exception
    {
        AuthenticationConfig authenticationConfig = new AuthenticationConfig();
        RBACGroupDAO rbacGroupDAO = new RBACGroupDAO();

        RBACGroup superAdminGroup = rbacGroupDAO.getGroup(authenticationConfig.getADAuthConfig().getSuperAdminGroupId());

        if (superAdminGroup == null)
        {
            // The order is row first, index entry second, then reload; the object returned by the
            // second getGroup is the one that receives capabilities.
            client.execute(
                    "insert into group (id, name, description, required) values (?, ?, ?, ?)",
                    authenticationConfig.getADAuthConfig().getSuperAdminGroupId(),
                    RBACGroup.DEFAULT_ROLE_NAME_SUPER_ADMIN,
                    "com.vmware.loginsight.database.superAdminDescription",
                    true); // required=true

            cassandraClient.insert
                    .into(RBACGroupDAO.GROUP_INDEX, RBACGroupDAO.GROUP_ID)
                    .values(authenticationConfig.getADAuthConfig().getSuperAdminGroupId())
                    .exec();
            superAdminGroup = rbacGroupDAO.getGroup(authenticationConfig.getADAuthConfig().getSuperAdminGroupId());
            // Super-admin gets every capability that Capability.getAllCapabilities returns.
            superAdminGroup.addCapabilities(new HashSet<>(Capability.getAllCapabilities()));
        }

        RBACGroup defaultGroup = rbacGroupDAO.getGroup(authenticationConfig.getADAuthConfig().getDefaultUserGroupId());

        if (defaultGroup == null)
        {
            client.execute(
                    "insert into group (id, name, description, required) values (?, ?, ?, ?)",
                    authenticationConfig.getADAuthConfig().getDefaultUserGroupId(),
                    RBACGroup.DEFAULT_ROLE_NAME_USER,
                    "com.vmware.loginsight.database.userDescription",
                    false); // required=false

            cassandraClient.insert
                    .into(RBACGroupDAO.GROUP_INDEX, RBACGroupDAO.GROUP_ID)
                    .values(authenticationConfig.getADAuthConfig().getDefaultUserGroupId())
                    .exec();
            defaultGroup = rbacGroupDAO.getGroup(authenticationConfig.getADAuthConfig().getDefaultUserGroupId());
            defaultGroup.addCapabilities(Capability.getDefaultUserCapabilities());
            // These two groups are created through the DAO with an empty second set, and the code
            // does not check whether they already exist.
            rbacGroupDAO.createGroup(
                    RBACGroup.DEFAULT_ROLE_NAME_VIEW_ADMIN,
                    "com.vmware.loginsight.database.viewOnlyAdminDescription",
                    Capability.getViewAdminCapabilities(),
                    new TinySet());
            rbacGroupDAO.createGroup(
                    RBACGroup.DEFAULT_ROLE_NAME_DASHBOARD_USER,
                    "com.vmware.loginsight.database.dashboardUserDescription",
                    Capability.getCapabilitiesBySection("dashboards"),
                    new TinySet());
        }
    }
}
