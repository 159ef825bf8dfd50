/*
 * Copies each directory group id from RBACADGroupDAO's directory group table into its directory
 * group index table through CassandraPartitionMigrationTask. Every table and column is taken from
 * the DAO rather than declared here.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;

public class RBACDirectoryGroupPartitionMigrationTask extends CassandraPartitionMigrationTask {

    @Override
    protected CassandraDSL.Table getSourceTable() {
        return RBACADGroupDAO.DIRECTORY_GROUP_TABLE;
    }

    @Override
    protected CassandraDSL.Table getPartitionedTable() {
        return RBACADGroupDAO.DIRECTORY_GROUP_INDEX;
    }

    @Override
    protected CassandraDSL.Column[] getSourceColumns() {
        return new CassandraDSL.Column[] { RBACADGroupDAO.ID };
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[] { RBACADGroupDAO.DIRECTORY_GROUP_INDEX_ID };
    }

    @Override
    protected Object[] readRow(Row row) throws Exception {
        // Reading column 0 with getString requires RBACADGroupDAO.ID to be a text column; the
        // driver rejects other types.
        return new Object[] { row.getString(0) };
    }
}
