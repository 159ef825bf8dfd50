package com.vmware.loginsight.spock.upgrade;

import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

/**
 * This upgrade step will add a new column family called spock_global_queries_v2 which holds global query data
 * partitioned into a fixed number of buckets. The data from the old column family will be copied into the new one.
 */
public class SpockGlobalQueriesPartitionMigrationTask extends CassandraPartitionMigrationTask {

    /**
     * With a single bucket, every migrated row lands in the same partition of
     * spock_global_queries_v2.
     */
    private static final int GLOBAL_QUERIES_BUCKET_COUNT = 1;

    static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket");
    static final CassandraDSL.Column COUNT = new CassandraDSL.Column("count");
    static final CassandraDSL.Column ID = new CassandraDSL.Column("id");

    /**
     * The source table is keyed by ID alone, so every copied row carries only its id.
     */
    static final CassandraDSL.Table GLOBAL_QUERIES = new CassandraDSL.Table(
            "spock_global_queries",
            new CassandraDSL.Column[]{ID}
    );

    static final CassandraDSL.Table PARTITIONED_GLOBAL_QUERIES = new CassandraDSL.Table(
            "spock_global_queries_v2",
            BUCKET, GLOBAL_QUERIES_BUCKET_COUNT,
            ID,
            new CassandraDSL.Column[]{
            }
    );

    @Override
    protected CassandraDSL.Table getSourceTable() {
        return GLOBAL_QUERIES;
    }

    @Override
    protected CassandraDSL.Table getPartitionedTable() {
        return PARTITIONED_GLOBAL_QUERIES;
    }

    @Override
    protected CassandraDSL.Column[] getSourceColumns() {
        return new CassandraDSL.Column[]{
                ID
        };
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[]{
                ID
        };
    }

    /**
     * Index 0 is ID, the only column listed by getSourceColumns; the value is read as an int, so
     * the id column must hold 32-bit integers.
     */
    @Override
    protected Object[] readRow(Row row) throws Exception {
        return new Object[]{
                row.getInt(0)
        };
    }
}
