/*
 * Copies a table's data to a destination keyspace and table using Cassandra snapshots through
 * CassandraUtil. If the source table is absent, the task only logs and returns. Otherwise it first
 * clears any snapshot left under the same derived name. Then it takes a new snapshot of the
 * source, restores that snapshot's directory into the destination, and clears the snapshot again.
 * The work goes through CassandraUtil rather than the passed client.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;

import org.apache.logging.log4j.Logger;

public class MoveTableMigrationTask extends CassandraMigrationTask {

    private static final Logger logger = CustomLogger.getLogger(MoveTableMigrationTask.class);

    /**
     * Both keyspaces default to "logdb", so a move within that keyspace needs only the two table
     * names set.
     */
    private String sourceKeyspace = "logdb";
    private String destinationKeyspace = "logdb";
    private String sourceTable;
    private String destinationTable;

    public String getSourceKeyspace() {
        return sourceKeyspace;
    }

    public void setSourceKeyspace(String keyspace) {
        sourceKeyspace = keyspace;
    }

    public String getDestinationKeyspace() {
        return destinationKeyspace;
    }

    public void setDestinationKeyspace(String keyspace) {
        destinationKeyspace = keyspace;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public void setSourceTable(String keyspace) {
        sourceTable = keyspace;
    }

    public String getDestinationTable() {
        return destinationTable;
    }

    public void setDestinationTable(String keyspace) {
        destinationTable = keyspace;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        CassandraUtil cassandraUtil = CassandraUtil.instance();

        // A missing source table counts as already moved, so a rerun after the source is gone does
        // nothing.
        if (!cassandraUtil.tableExistsInKeyspace(getSourceKeyspace(), getSourceTable())) {
            logger.info(String.format("Source table %s.%s does not exist. Move migration not required.", getSourceKeyspace(), getSourceTable()));
            return;
        }

        // The name depends only on the four settings, e.g. logdb, old_t, logdb, new_t gives
        // "logdb-old_t-logdb-new_t". That lets a later run find and clear a snapshot left by an
        // earlier one.
        String snapshotName = String.format("%s-%s-%s-%s", getSourceKeyspace(), getSourceTable(), getDestinationKeyspace(), getDestinationTable());

        // Clearing is tried without first checking for a previous snapshot, and any exception is
        // ignored. The log line runs whenever clearSnapshot returns normally.
        try {
            cassandraUtil.clearSnapshot(snapshotName, getSourceKeyspace());
            logger.info(String.format("Found and removed a previous snapshot for %s.%s", getSourceKeyspace(), getSourceTable()));
        }
        catch (Exception e) {
            // do nothing
        }

        logger.info(String.format("Creating snapshot for %s.%s", getSourceKeyspace(), getSourceTable()));

        cassandraUtil.createSnapshot(snapshotName, getSourceKeyspace(), getSourceTable());

        File snapshotDirectory = cassandraUtil.getSnapshotDirectory(snapshotName, getSourceKeyspace(), getSourceTable());

        logger.info(String.format("Restoring snapshot to %s.%s", getDestinationKeyspace(), getDestinationTable()));

        // If the restore throws, the snapshot stays on disk. The clearing step above removes it on
        // the next run.
        cassandraUtil.restoreSnapshot(snapshotDirectory, getDestinationKeyspace(), getDestinationTable());

        logger.info("Clearing snapshot.");

        cassandraUtil.clearSnapshot(snapshotName, getSourceKeyspace());
    }
}
