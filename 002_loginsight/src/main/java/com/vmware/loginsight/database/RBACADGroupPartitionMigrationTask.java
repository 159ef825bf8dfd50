/*
 * Describes for CassandraPartitionMigrationTask how ad group ids move from the ad_group table into
 * the ad_group_index table. The source side reads the id column and the target side writes
 * ad_group_id. readRow turns each source row into a one-element array in that target column order.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

public class RBACADGroupPartitionMigrationTask extends CassandraPartitionMigrationTask {

    private static final CassandraDSL.Column ID = new CassandraDSL.Column("id", DataType.uuid());
    private static final CassandraDSL.Table AD_GROUP = new CassandraDSL.Table("ad_group", ID);

    /**
     * Bucket count that the ad_group_index table definition is declared with.
     */
    private static final int BUCKET_COUNT = 20;
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
    public static final CassandraDSL.Column AD_GROUP_ID = new CassandraDSL.Column("ad_group_id", DataType.text());
    public static final CassandraDSL.Table AD_GROUP_INDEX =
            new CassandraDSL.Table("ad_group_index", BUCKET, BUCKET_COUNT, AD_GROUP_ID);

    @Override
    protected CassandraDSL.Table getSourceTable() {
        return AD_GROUP;
    }

    @Override
    protected CassandraDSL.Table getPartitionedTable() {
        return AD_GROUP_INDEX;
    }

    @Override
    protected CassandraDSL.Column[] getSourceColumns() {
        return new CassandraDSL.Column[] { ID };
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[] { AD_GROUP_ID };
    }

    @Override
    protected Object[] readRow(Row row) throws Exception {
        // The single value lines up with the single column returned by getPartitionedColumns.
        return new Object[] { row.getString(0) };
    }
}
