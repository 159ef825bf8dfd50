/*
 * Copies content pack rows from the content_packs table into content_packs_v2, which adds an
 * integer bucket column over 20 buckets, through the CassandraPartitionMigrationTask base. prepare
 * records the namespaces already in the new table. readRow then queues a delete of each source row
 * for cleanup and returns values only for namespaces not yet copied.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

import java.util.HashSet;
import java.util.Set;

public class ContentPacksPartitionMigrationTask extends CassandraPartitionMigrationTask {

    private static final int BUCKET_COUNT = 20;

    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
    private static final CassandraDSL.Column NAME_SPACE = new CassandraDSL.Column("namespace", DataType.text());
    private static final CassandraDSL.Column CONTENT = new CassandraDSL.Column("content");
    private static final CassandraDSL.Column LAST_MODIFIED_TIME = new CassandraDSL.Column("last_modified_time");
    private static final CassandraDSL.Table CONTENT_PACKS_TBL = new CassandraDSL.Table(
            "content_packs",
            NAME_SPACE, CONTENT, LAST_MODIFIED_TIME
    );
    private static final CassandraDSL.Table PARTITIONED_CONTENT_PACKS_TBL = new CassandraDSL.Table(
            "content_packs_v2",
            BUCKET, BUCKET_COUNT,
            NAME_SPACE,
            CONTENT, LAST_MODIFIED_TIME
    );

    /**
     * Filled by prepare and read by readRow, so prepare must run before any row is read.
     */
    private Set<String> existingRecords = new HashSet<>();

    @Override
    protected CassandraDSL.Table getSourceTable() {
        return CONTENT_PACKS_TBL;
    }

    @Override
    protected CassandraDSL.Table getPartitionedTable() {
        return PARTITIONED_CONTENT_PACKS_TBL;
    }

    @Override
    protected CassandraDSL.Column[] getSourceColumns() {
        return new CassandraDSL.Column[]{
                NAME_SPACE, CONTENT, LAST_MODIFIED_TIME
        };
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[]{
                NAME_SPACE, CONTENT, LAST_MODIFIED_TIME
        };
    }

    @Override
    protected boolean shouldRunCleanup() {
        return true;
    }

    @Override
    protected void prepare() throws Exception {
        for (Row row: getCassandraClient().select(NAME_SPACE).from(PARTITIONED_CONTENT_PACKS_TBL).exec()) {
            existingRecords.add(row.getString(0));
        }
        logger.info(String.format("Found %d existing content packs records.", existingRecords.size()));
    }

    @Override
    protected Object[] readRow(Row row) throws Exception {

        // Indexes 0 to 2 follow the order of getSourceColumns: namespace, content, last modified
        // time.
        String namespace = row.getString(0);
        String content = row.getString(1);
        Long lastModifiedTime = row.getLong(2);

        // The delete is queued before the skip check, so source rows whose namespace was already
        // migrated are deleted too once cleanup runs.
        addCleanupStatement(getCassandraClient().delete
                .from(CONTENT_PACKS_TBL)
                .where(NAME_SPACE.eq(namespace))
                .bind());

        // Gives null instead of column values for a namespace already present in content_packs_v2.
        if (existingRecords.contains(namespace)) {
            return null;
        }

        return new Object[]{namespace, content, lastModifiedTime};
    }
}
