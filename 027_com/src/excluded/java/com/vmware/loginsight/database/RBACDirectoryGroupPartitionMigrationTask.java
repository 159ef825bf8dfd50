/*
 * Configures a generic partition migration that copies directory group ids from the directory
 * group table into its partitioned index table. It names the source and target tables and their
 * single id columns, and converts each source row to the list of values to write.
 */
package com.vmware.loginsight.database;

import com.datastax.oss.driver.api.core.cql.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;

/**
 * Copies directory group ids from the directory group table into its partitioned index table.
 */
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
        return new CassandraDSL.Column[] {RBACADGroupDAO.ID};
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[] {RBACADGroupDAO.DIRECTORY_GROUP_INDEX_ID};
    }

    @Override
    protected Object[] readRow(Row row) throws Exception {
        // Reads by position only, taking the first column as a string, so it relies on the id
        // being the first column of the row.
        return new Object[] {
            row.getString(0)
        };
    }

}
