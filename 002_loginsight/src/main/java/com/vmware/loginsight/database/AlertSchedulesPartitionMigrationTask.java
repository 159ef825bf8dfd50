/*
 * Describes moving alert schedules from alert_schedules into alert_schedules_v2, which adds an
 * integer bucket column spread over 20 buckets ahead of owner_id. The overrides give the base
 * partition migration both tables and the column list. readRow turns one source row into the
 * values for the new table and queues a delete of that row from the old table. Cleanup is switched
 * on by shouldRunCleanup returning true.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

public class AlertSchedulesPartitionMigrationTask extends CassandraPartitionMigrationTask {

	/**
	 * Passed with BUCKET to the v2 table definition as its bucket count.
	 */
	protected static final int BUCKET_COUNT = 20;

	protected static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
	protected static final CassandraDSL.Column OWNER_ID = new CassandraDSL.Column("owner_id", DataType.uuid());
	protected static final CassandraDSL.Column ALERT_ID = new CassandraDSL.Column("alert_id");
	protected static final CassandraDSL.Column ENABLED = new CassandraDSL.Column("enabled");
	protected static final CassandraDSL.Column LAST_RAN_AT = new CassandraDSL.Column("last_ran_at");
	protected static final CassandraDSL.Column LAST_HIT_TIMESTAMP = new CassandraDSL.Column("last_hit_timestamp");
	protected static final CassandraDSL.Column LAST_RUN_TIME = new CassandraDSL.Column("last_run_time");
	protected static final CassandraDSL.Column NEXT_RUN_AT = new CassandraDSL.Column("next_run_at");
	protected static final CassandraDSL.Column SEARCH_INTERVAL = new CassandraDSL.Column("search_interval");
	/**
	 * readRow reads by position in this order: 0 is owner_id, 1 is alert_id, 2 is enabled, and 3
	 * to 7 are the long-valued columns, so reordering this array shifts those indexes.
	 */
	protected static final CassandraDSL.Column[] SCHED_ALL = new CassandraDSL.Column[] { OWNER_ID, ALERT_ID, ENABLED,
			LAST_RAN_AT, LAST_HIT_TIMESTAMP, LAST_RUN_TIME, NEXT_RUN_AT, SEARCH_INTERVAL, };

	protected static final CassandraDSL.Table ALERT_SCHED_TBL = new CassandraDSL.Table("alert_schedules", SCHED_ALL);
	/**
	 * OWNER_ID is passed on its own after the bucket settings, so subarray drops index 0 and hands
	 * over the other seven columns; this keeps owner_id from being listed twice.
	 */
	protected static final CassandraDSL.Table PARTITIONED_ALERT_SCHED_TBL = new CassandraDSL.Table("alert_schedules_v2",
			BUCKET, BUCKET_COUNT, OWNER_ID,
			ArrayUtils.subarray(SCHED_ALL, 1, SCHED_ALL.length));

	public AlertSchedulesPartitionMigrationTask() {
	}

	@Override
	protected CassandraDSL.Table getSourceTable() {
		return ALERT_SCHED_TBL;
	}

	@Override
	protected CassandraDSL.Table getPartitionedTable() {
		return PARTITIONED_ALERT_SCHED_TBL;
	}

	@Override
	protected CassandraDSL.Column[] getSourceColumns() {
		return SCHED_ALL;
	}

	@Override
	protected CassandraDSL.Column[] getPartitionedColumns() {
		// Both sides use the same eight columns, and the bucket column is not among them.
		return SCHED_ALL;
	}

	@Override
	protected boolean shouldRunCleanup() {
		return true;
	}

	@Override
	protected Object[] readRow(Row row) throws Exception {
		final UUID ownerId = row.getUUID(0);
		final UUID alertId = row.getUUID(1);

		// The delete matches both owner_id and alert_id, so it targets only the row just read.
		addCleanupStatement(
				getCassandraClient().delete.from(ALERT_SCHED_TBL).where(OWNER_ID.eq(ownerId)).and(ALERT_ID.eq(alertId)).bind());

		// Order must follow SCHED_ALL: owner, alert, the enabled flag, then five longs for
		// last_ran_at, last_hit_timestamp, last_run_time, next_run_at and search_interval.
		return new Object[] { ownerId, alertId, row.getBool(2), row.getLong(3), row.getLong(4), row.getLong(5),
				row.getLong(6), row.getLong(7), };
	}

}
