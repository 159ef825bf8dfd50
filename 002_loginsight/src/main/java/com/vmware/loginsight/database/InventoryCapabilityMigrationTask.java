/*
 * Grants the INVENTORY capability with access NONE to the super admin group whose id comes from
 * the directory authentication config.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACGroup;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

public class InventoryCapabilityMigrationTask extends BaseMigrationTask {

    @Override
    public void execute(Database database) throws CustomChangeException {
        AuthenticationConfig authenticationConfig;
        // Any exception from reading the config, loading the group or adding the capability is
        // rethrown as CustomChangeException, which fails the Liquibase change.
        try {
            authenticationConfig = new AuthenticationConfig();
            RBACGroup superAdminGroup = new RBACGroupDAO().getGroup(authenticationConfig.getADAuthConfig().getSuperAdminGroupId());
            superAdminGroup.addCapabilities(new TinySet<>(Capability.fromPermission("INVENTORY", Capability.Access.NONE)));
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
