/*
 * Liquibase custom change that asks the UpgradeService singleton to upgrade the Cassandra cluster
 * version. Any failure is wrapped in CustomChangeException, so Liquibase sees the change fail.
 */
package com.vmware.loginsight.upgrade;

import com.vmware.loginsight.database.BaseMigrationTask;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

public class UpgradeCassandraVersionMigrationTask extends BaseMigrationTask {
    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            UpgradeService.getInstance().upgradeCassandraClusterVersion();
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
