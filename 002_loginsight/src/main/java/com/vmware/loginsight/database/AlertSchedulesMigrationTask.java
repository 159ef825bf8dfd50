/*
 * Runs the alert schedule migration through an AlertDAO, which also serves as the Cassandra client
 * that getCassandraClient returns.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.AlertDAO;

public class AlertSchedulesMigrationTask extends CassandraMigrationTask {

	private final AlertDAO cassandraClient = new AlertDAO();

	public AlertSchedulesMigrationTask() {

	}

	@Override
	public CassandraClient getCassandraClient() {
		return cassandraClient;
	}

	@Override
	protected void migrationTask(CassandraClient client) throws Exception {
		// Uses the field rather than the passed client, so the migration runs through the same
		// AlertDAO that getCassandraClient returns.
		cassandraClient.migrateAlertSchedules();
	}

}
