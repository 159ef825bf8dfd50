/*
 * Tells CassandraPartitionMigrationTask to copy each id of the data_set table into
 * RBACDataSetDAO's data set index table, under its DATA_SET_ID column. The target table and column
 * come from the DAO, so the copy lands in the table the DAO itself reads.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;
import com.vmware.loginsight.database.dao.RBACDataSetDAO;

public class RBACDataSetPartitionMigrationTask extends CassandraPartitionMigrationTask {

    private static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataType.uuid());
    private static final CassandraDSL.Table DATA_SET = new CassandraDSL.Table("data_set", ID);

    @Override
    protected CassandraDSL.Table getSourceTable() {
        return DATA_SET;
    }

    @Override
    protected CassandraDSL.Table getPartitionedTable() {
        return RBACDataSetDAO.DATA_SET_INDEX;
    }

    @Override
    protected CassandraDSL.Column[] getSourceColumns() {
        return new CassandraDSL.Column[] { ID };
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[] { RBACDataSetDAO.DATA_SET_ID };
    }

    @Override
    protected Object[] readRow(Row row) throws Exception {
        // Column 0 is read as a UUID, matching the uuid type declared for the source id column.
        return new Object[] { row.getUUID(0) };
    }
}
