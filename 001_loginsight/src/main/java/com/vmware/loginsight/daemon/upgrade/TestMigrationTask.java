/*
 * Migration task that does no database work and only counts its runs in a static counter shared by
 * all instances, which reset sets back to zero.
 */
package com.vmware.loginsight.daemon.upgrade;

import com.vmware.loginsight.database.BaseMigrationTask;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

public class TestMigrationTask extends BaseMigrationTask {

    private static int runCount = 0;

    public static void reset() {
        runCount = 0;
    }

    public static int getRunCount() {
        return runCount;
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
        runCount += 1;
    }

}
