/*
 * Names the source table, the target table, the column lists and the row reader that the inherited
 * partition migration uses to move user ids from the single-column "user" table into
 * RBACUserDAO.USER_INDEX. The source side is one UUID column, id, and the partitioned side is one
 * column, RBACUserDAO.USER_ID.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;
import com.vmware.loginsight.database.dao.RBACUserDAO;

public class RBACUserPartitionMigrationTask extends CassandraPartitionMigrationTask {
    /* Database structure.*/
    private static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataType.uuid());

    private static final CassandraDSL.Table USER = new CassandraDSL.Table("user", ID);

    @Override
    protected CassandraDSL.Table getSourceTable() {
        return USER;
    }

    @Override
    protected CassandraDSL.Table getPartitionedTable() {
        return RBACUserDAO.USER_INDEX;
    }

    @Override
    protected CassandraDSL.Column[] getSourceColumns() {
        return new CassandraDSL.Column[] {
                ID
        };
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[] {
                RBACUserDAO.USER_ID
        };
    }

    /**
     * Reads index 0 as a UUID, the position of ID, the only entry in getSourceColumns. The
     * one-element result pairs by position with the one entry in getPartitionedColumns, so any
     * column added to either list must be added to this array at the matching index.
     */
    @Override
    protected Object[] readRow(Row row) throws Exception {
        return new Object[] {
                row.getUUID(0)
        };
    }
}
