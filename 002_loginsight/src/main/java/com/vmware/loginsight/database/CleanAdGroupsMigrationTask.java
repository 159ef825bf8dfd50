/*
 * Deletes AD groups stored locally that have no group ids, no group-specific data sets and no
 * group-specific capabilities, then logs how many of the loaded groups were removed.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;

import java.util.List;

import org.apache.logging.log4j.Logger;

public class CleanAdGroupsMigrationTask extends CassandraMigrationTask {
    private static final Logger logger = CustomLogger.getLogger(CleanAdGroupsMigrationTask.class);
    public CleanAdGroupsMigrationTask() {
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        int removed = 0;
        // The list is loaded once before any deletes, so the total in the log is the count before
        // cleanup.
        final List<AuthProviderUserGroup> adGroups = new RBACADGroupDAO().getLocalGroups(DirectoryType.AD);
        for (AuthProviderUserGroup adGroup : adGroups) {
            // All three must be empty; a group holding anything in any one of them is kept.
            if (adGroup.getGroupIds().isEmpty()
                    && adGroup.getAdGroupSpecificDataSets().isEmpty()
                    && adGroup.getAdGroupSpecificCapabilities().isEmpty()
                    ) {
                adGroup.delete();
                removed++;
            }
        }

        // For example, loading 10 groups and deleting 3 empty ones logs "Removed 3 of 10 ad
        // groups".
        logger.info(String.format("Removed %d of %d ad groups", removed, adGroups.size()));
    }
}
