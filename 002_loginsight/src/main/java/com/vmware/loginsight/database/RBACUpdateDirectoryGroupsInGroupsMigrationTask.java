/*
 * Runs RBACADGroupDAO.updateDirectoryGroupsInGroups as a Cassandra migration step, on the DAO
 * instance that getCassandraClient also returns.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;

public class RBACUpdateDirectoryGroupsInGroupsMigrationTask extends CassandraMigrationTask {

    /**
     * A new DAO per task instance, shared by getCassandraClient and migrationTask.
     */
    private final RBACADGroupDAO cassandraClient = new RBACADGroupDAO();

    @Override
    public CassandraClient getCassandraClient() {
        return cassandraClient;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        cassandraClient.updateDirectoryGroupsInGroups();
    }
}
