/*
 * Describes how spock_patterns rows are copied into the bucketed spock_patterns_v2 table by giving
 * CassandraPartitionMigrationTask the source and target tables, their column lists and a per-row
 * reader. readRow turns each source row into the value array for the target columns. As a side
 * effect it queues a delete of that row from the old table. shouldRunCleanup opts this task in to
 * the cleanup step.
 */
package com.vmware.loginsight.spock.upgrade;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

import java.util.LinkedList;
import java.util.List;

/**
 * This upgrade step will add a new column family called spock_patterns_v2 which holds pattern data partitioned into
 * a fixed number of buckets. The data from the old column will be copied into the new column family.
 */
public class SpockPatternPartitionMigrationTask extends CassandraPartitionMigrationTask {

    /**
     * Number of buckets passed with the BUCKET column to the v2 table; the global-queries task
     * uses 1 instead.
     */
    private static final int BUCKET_COUNT = 256;

    static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket");
    static final CassandraDSL.Column PATTERN = new CassandraDSL.Column("pattern", DataType.text());
    static final CassandraDSL.Column CLUSTERS = new CassandraDSL.Column("clusters");
    static final CassandraDSL.Column FIELDS = new CassandraDSL.Column("fields");

    static final CassandraDSL.Table PATTERNS_TBL = new CassandraDSL.Table(
            "spock_patterns",
            new CassandraDSL.Column[]{PATTERN, CLUSTERS, FIELDS}
    );

    /**
     * Arranged as bucket column and bucket count, then PATTERN as the key column, then CLUSTERS
     * and FIELDS as the remaining columns.
     */
    static final CassandraDSL.Table PARTITIONED_PATTERNS_TBL = new CassandraDSL.Table(
            "spock_patterns_v2",
            BUCKET, BUCKET_COUNT,
            PATTERN,
            new CassandraDSL.Column[]{
                    CLUSTERS,
                    FIELDS
            }
    );

    private List<Statement> cleanupStatements = new LinkedList<>();

    @Override
    protected CassandraDSL.Table getSourceTable() {
        return PATTERNS_TBL;
    }

    @Override
    protected CassandraDSL.Table getPartitionedTable() {
        return PARTITIONED_PATTERNS_TBL;
    }

    @Override
    protected CassandraDSL.Column[] getSourceColumns() {
        return new CassandraDSL.Column[]{
                PATTERN,
                CLUSTERS,
                FIELDS
        };
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[]{
                PATTERN,
                CLUSTERS,
                FIELDS
        };
    }

    @Override
    protected boolean shouldRunCleanup() {
        return true;
    }

    @Override
    protected Object[] readRow(Row row) throws Exception {
        // Values are read by position, so indices 0, 1 and 2 must keep matching the PATTERN,
        // CLUSTERS, FIELDS order of getSourceColumns.
        String pattern = row.getString(0);
        // The delete is keyed by the same pattern text that is copied, so each source row read
        // gets one matching cleanup statement.
        addCleanupStatement(
                getCassandraClient().delete
                        .from(PATTERNS_TBL)
                        .where(PATTERN.eq(pattern))
                        .bind()
        );
        // The array order must match getPartitionedColumns: pattern text, clusters as a set of
        // strings, fields as a list of strings.
        return new Object[]{
                pattern,
                row.getSet(1, String.class),
                row.getList(2, String.class)
        };
    }
}
