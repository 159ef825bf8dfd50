/*
 * Rewrites the capability set of each group returned by getAllGroups(true) in a single pass. A
 * group flagged as a default role takes its set from Capability.getDefaultRoleCapabilities. Any
 * other group has each old capability replaced by Capability.getNewCapabilities. In both cases ids
 * listed in Capability.unusableCapabilityIds are removed before the set is handed to
 * setCapabilities.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.RBACGroupDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class RolePermissionsMigrationTask extends CassandraMigrationTask {
    private static final Logger logger = CustomLogger.getLogger(RolePermissionsMigrationTask.class);

    @Override
    public void migrationTask(CassandraClient client) throws Exception {
        logger.info("Starting Group Permission task");

        RBACGroupDAO dao = new RBACGroupDAO();

        List<RBACGroup> groups = dao.getAllGroups(true);

        for (RBACGroup group : groups) {
            Set<Capability> allNewCapabilities = new HashSet<>();

            if (group.isDefaultRole()) {
                allNewCapabilities.addAll(Capability.getDefaultRoleCapabilities(group));
            } else {
                Set<Capability> oldCapabilities = group.getCapabilities();
                for (Capability oldCapability : oldCapabilities) {
                    if (oldCapability != null) {
                        Set<Capability> newCapabilities = Capability.getNewCapabilities(oldCapability);
                        // A null or empty mapping is logged and contributes nothing, so the group
                        // loses that capability rather than the task stopping. A null entry in the
                        // old set is handled the same way below.
                        if (newCapabilities != null && !newCapabilities.isEmpty()) {
                            allNewCapabilities.addAll(newCapabilities);
                        } else {
                            logger.error("Failed to migrate capability " + oldCapability);
                        }
                    } else {
                        logger.error("Null capability found among capabilities of group " + group.getName());
                    }
                }
            }

            // Runs after both branches, so default-role capabilities are filtered too.
            allNewCapabilities.removeIf(capability -> Capability.unusableCapabilityIds.contains(capability.getId()));

            group.setCapabilities(allNewCapabilities);
        }
    }
}
