/*
 * Detects what the log calls a legacy installation by checking whether li_schema_version has any
 * row. If it does, two 1.5 change sets are recorded in the Liquibase history as executed without
 * running them. executeQuery runs the probe, and markExecuted logs each entry and hands it to
 * MockChangeSetEntry.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;

import org.apache.logging.log4j.Logger;

public class InferHistoryMigrationTask extends BaseMigrationTask {
	private static Logger logger = CustomLogger.getLogger(InferHistoryMigrationTask.class);

	/**
	 * closeOnCompletion makes closing the returned ResultSet also close the statement. If the
	 * query fails, no ResultSet exists to do that, so the statement is closed here before the
	 * error is rethrown.
	 */
	private static ResultSet executeQuery(Database database, String sql) throws SQLException, DatabaseException {
		JdbcConnection connection = (JdbcConnection) database.getConnection();
		Statement statement = connection.createStatement();
		try {
			statement.closeOnCompletion();
			return statement.executeQuery(sql);
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
	}

	private static void markExecuted(Database database, MockChangeSetEntry mockChangeSetEntry) throws CustomChangeException {
		logger.info("Adding mock change to history: " + mockChangeSetEntry.toString());
		mockChangeSetEntry.markExecuted(database);
	}

	@Override
	public void execute(Database database) throws CustomChangeException {
		boolean legacyUpgrade = false;
		// A SQL or database error, such as a missing li_schema_version table, leaves legacyUpgrade
		// false, and so does an existing but empty table; both cases take the non-legacy branch.
		try (ResultSet resultSet = executeQuery(database, "select * from li_schema_version")) {
			legacyUpgrade = resultSet.next();
		} catch (SQLException | DatabaseException e) {
		}

		if (legacyUpgrade) {
			logger.info("Legacy installation detected, updating migration history.");

			markExecuted(database, new MockChangeSetEntry("base_schema", "jdoe", FileUtils.join(new String[] { "1.5", "changelog-1.5.xml" }), FileUtils.join(new String[] { "1.5", "changelog-base-schema.sql" })));
			markExecuted(database, new MockChangeSetEntry("create_default_user", "jdoe", FileUtils.join(new String[] { "1.5", "changelog-1.5.xml" })));

		} else {
			logger.info("No legacy installation detected");
		}
	}
}
