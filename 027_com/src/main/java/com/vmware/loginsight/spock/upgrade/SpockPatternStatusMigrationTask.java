/*
 * Adds a newest-failure column (text) and a failure-count column (bigint) to spock_pattern_status
 * and fills them from each row's failures list. migrationTask first adds both columns in the
 * machine_learning keyspace, then checks whether the table still exists in logdb. If it does, the
 * columns are added there as well and logdb is populated; otherwise machine_learning is populated.
 * Any exception is logged as a warning and not rethrown, so a failed step skips the later ones
 * without stopping the caller.
 */
package com.vmware.loginsight.spock.upgrade;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.upgrade.CassandraAddColumnMigrationTask;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.SpockCassandraDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * This upgrade step adds the newest-failure and failure-count columns to the Spock pattern status table
 * and populates them from the existing failures list.
 */
public class SpockPatternStatusMigrationTask extends CassandraMigrationTask {

    private static final String SRC_KEYSPACE = "logdb";
    private static final String DEST_KEYSPACE = "machine_learning";
    /**
     * NEW_COLUMN_NAMES and NEW_COLUMN_TYPES are parallel arrays that addColumns pairs by index, so
     * both must keep the same length and order.
     */
    private static final String[] NEW_COLUMN_NAMES = {
            SpockCassandraDatabase.NEWEST_FAILURE.getName(),
            SpockCassandraDatabase.FAILURE_COUNT.getName()
    };
    private static final String[] NEW_COLUMN_TYPES = {"text", "bigint"};

    static final CassandraDSL.Column FAILURES = new CassandraDSL.Column("failures");

    /**
     * Table definition used by the select and the updates in populateColumns, with 256 buckets and
     * both new columns listed.
     */
    static final CassandraDSL.Table PATTERN_STATUS = new SpockCassandraDatabase.SpockTable(
            "spock_pattern_status",
            SpockCassandraDatabase.BUCKET, 256,
            SpockCassandraDatabase.GUID,
            SpockCassandraDatabase.TIME, SpockCassandraDatabase.LAST_TIME, FAILURES,
            SpockCassandraDatabase.NEWEST_FAILURE, SpockCassandraDatabase.FAILURE_COUNT
    );

    @Override
    protected void migrationTask(CassandraClient client) {
        try {
            logger.info("Starting to migrate Spock pattern status data");
            addColumns(DEST_KEYSPACE);
            // The code treats the table's presence in logdb as a pre-3.1 upgrade; in that case the
            // logdb copy is the one populated, while machine_learning only gets the new columns.
            boolean pre31 = client.getCassandra().tableExistsInKeyspace(SRC_KEYSPACE,
                    "spock_pattern_status");
            if (pre31) {
                logger.info("Detected pre-3.1 upgrade");
                addColumns(SRC_KEYSPACE);
                populateColumns(SRC_KEYSPACE);
            } else {
                logger.info("Detected 3.1+ upgrade/install");
                populateColumns(DEST_KEYSPACE);
            }
            logger.info("Done migrating Spock pattern status data");
        } catch (Exception e) {
            logger.warn("Exception while migrating Spock pattern learning status table", e);
        }
    }

    private void addColumns(String keyspace) throws Exception {
        logger.info("Adding new columns to " + keyspace);
        for (int i = 0; i < NEW_COLUMN_NAMES.length; i++) {
            addColumn(keyspace, NEW_COLUMN_NAMES[i], NEW_COLUMN_TYPES[i]);
        }
        logger.info("Done adding new columns to " + keyspace);
    }

    private void addColumn(String keyspace, String column, String type) throws Exception {
        CassandraAddColumnMigrationTask columnAdder = new CassandraAddColumnMigrationTask();
        columnAdder.setKeyspace(keyspace);
        columnAdder.setTable("spock_pattern_status");
        columnAdder.setColumn(column);
        columnAdder.setType(type);
        // Each column is added by its own CassandraAddColumnMigrationTask, set up for this
        // keyspace and table and run with a null argument.
        columnAdder.execute(null);
    }

    private void populateColumns(String keyspace) throws CassandraException {
        logger.info("Populating new columns in " + keyspace + " keyspace");
        CassandraClient client = new CassandraClient(keyspace);
        List<Statement> batch = new ArrayList<>();
        // Each row's guid and failures are read by position: index 0 is GUID and index 1 is
        // FAILURES, matching the column array.
        for (Row row : client.select(new CassandraDSL.Column[]{SpockCassandraDatabase.GUID, FAILURES})
                .from(PATTERN_STATUS).exec()) {
            List<String> failures = row.getList(1, String.class);
            // A null or empty list gives count 0 and a null newest failure; for failures [a, b, c]
            // the count is 3 and the newest is c, the last element.
            batch.add(client.update(PATTERN_STATUS)
                            .set(SpockCassandraDatabase.FAILURE_COUNT.eq(
                                    Long.valueOf(failures == null ? 0 : failures.size())))
                            .set(SpockCassandraDatabase.NEWEST_FAILURE.eq(
                                    failures == null || failures.isEmpty() ? null : failures.get(failures.size() - 1)))
                            .where(SpockCassandraDatabase.GUID.eq(row.getString(0)))
                            .bind()
            );
        }
        logger.info("Populating new columns with " + batch.size() + " updates");
        // All updates are built in memory first and sent in one execute call; with no rows the
        // list passed is empty.
        client.execute(batch);
        logger.info("Done populating new columns");
    }

    private static final Logger logger = CustomLogger.getLogger(SpockPatternStatusMigrationTask.class);
}
