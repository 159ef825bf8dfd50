/*
 * Copies each id of the group table into RBACGroupDAO's group index table, under its GROUP_ID
 * column, by supplying tables, columns and a row mapping to CassandraPartitionMigrationTask.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;
import com.vmware.loginsight.database.dao.RBACGroupDAO;

public class RBACGroupPartitionMigrationTask extends CassandraPartitionMigrationTask {

    private static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataType.uuid());
    /**
     * Declared here with only the id column, the one column the copy reads.
     */
    private static final CassandraDSL.Table GROUP = new CassandraDSL.Table("group", ID);

    @Override
    protected CassandraDSL.Table getSourceTable() {
        return GROUP;
    }

    @Override
    protected CassandraDSL.Table getPartitionedTable() {
        return RBACGroupDAO.GROUP_INDEX;
    }

    @Override
    protected CassandraDSL.Column[] getSourceColumns() {
        return new CassandraDSL.Column[] { ID };
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[] { RBACGroupDAO.GROUP_ID };
    }

    @Override
    protected Object[] readRow(Row row) throws Exception {
        // Column 0 is the uuid id, passed on as the single index value.
        return new Object[] { row.getUUID(0) };
    }
}
