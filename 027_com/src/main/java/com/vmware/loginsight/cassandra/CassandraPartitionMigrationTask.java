/*
 * Copies every row of a source table into a partitioned table as one migration step. Subclasses
 * name both tables and their columns and turn each read row into insert values. A run first checks
 * the optional table-existence guard and calls prepare. It then reads all source rows and sends
 * the inserts together. Last, it runs any cleanup statements queued through addCleanupStatement.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class CassandraPartitionMigrationTask extends CassandraMigrationTask {

	/**
	 * When true, a missing source table makes the migration log and return without calling prepare
	 * or touching either table.
	 */
	private boolean onlyIfTableExists = false;

	public void setOnlyIfTableExists(boolean onlyIfTableExists) {
		this.onlyIfTableExists = onlyIfTableExists;
	}

	public boolean getOnlyIfTableExists() {
		return this.onlyIfTableExists;
	}

	protected abstract CassandraDSL.Table getSourceTable();

	protected abstract CassandraDSL.Table getPartitionedTable();

	protected abstract CassandraDSL.Column[] getSourceColumns();

	protected abstract CassandraDSL.Column[] getPartitionedColumns();

	protected abstract Object[] readRow(Row row) throws Exception;

	/**
	 * Filled through addCleanupStatement and executed only after all inserts have been sent, and
	 * only when shouldRunCleanup returns true.
	 */
	private List<Statement> cleanupStatements = new LinkedList<>();

	/*
	 * Child classes that use the cleanupStatements field should return "true" from this method
	 */
	protected boolean shouldRunCleanup() {
		return false;
	}

	protected void addCleanupStatement(BoundStatement statement) {
		cleanupStatements.add(statement);
	}

	protected void prepare() throws Exception {

	}

	@Override
	protected void migrationTask(CassandraClient client) throws Exception {
		if (onlyIfTableExists && !getCassandraClient().getCassandra().tableExistsInKeyspace(getKeyspace(), getSourceTable().getName())) {
			logger.info(
					String.format("Source table %s does not exist. Skipping migration.", getSourceTable().getName()));
			return;
		}
		// Runs before the tables and columns are fetched and before any source row is read.
		prepare();
		List<Statement> insertStatements = new ArrayList<>();
		CassandraDSL.Table sourceTable = getSourceTable();
		CassandraDSL.Column[] sourceColumns = getSourceColumns();
		CassandraDSL.Table partitionedTable = getPartitionedTable();
		CassandraDSL.Column[] partitionedColumns = getPartitionedColumns();
		for (Row row : getCassandraClient().select(sourceColumns).from(sourceTable).exec()) {
			Object[] values = readRow(row);
			// A null from readRow drops that row, so it adds no insert and is not counted in the
			// log line.
			if (values != null) {
				BoundStatement insertStatement = getCassandraClient().insert
						.into(partitionedTable, partitionedColumns)
						.values(values)
						.bind();
				insertStatements.add(insertStatement);
			}
		}
		// All inserts go in a single unlogged batch, sent only after the whole source table has
		// been read; with no rows kept, the list is empty.
		getCassandraClient().execute(BatchStatement.Type.UNLOGGED, insertStatements);
		logger.info(String.format("Migrated %d rows from %s to %s", insertStatements.size(), sourceTable.getName(), partitionedTable.getName()));

		if (shouldRunCleanup()) {
			getCassandraClient().execute(cleanupStatements);
			logger.info(String.format("Removed %d rows from legacy table %s", cleanupStatements.size(), sourceTable.getName()));
		}
	}
}
