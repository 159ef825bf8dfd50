/*
 * Copies license rows from the license table into the bucketed license_v2 table by supplying
 * tables, columns and row hooks to CassandraPartitionMigrationTask. prepare collects the keys
 * already in license_v2. readRow queues a delete of every source row and returns null, logged as
 * skipping, for keys already present. shouldRunCleanup returns true so the base class runs the
 * queued cleanup.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LicensePartitionMigrationTask extends CassandraPartitionMigrationTask {
	
	protected static final int BUCKET_COUNT = 1;
	protected static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket");
	protected static final CassandraDSL.Column LICENSE_ID = new CassandraDSL.Column("license_id");
	protected static final CassandraDSL.Column LICENSE_KEY = new CassandraDSL.Column("license_key");
	protected static final CassandraDSL.Table LICENSE_TBL = new CassandraDSL.Table("license", LICENSE_ID, LICENSE_KEY);
	protected static final CassandraDSL.Table PARTITIONED_LICENSE_TBL = new CassandraDSL.Table("license_v2", BUCKET, BUCKET_COUNT, LICENSE_ID, LICENSE_KEY);

	/**
	 * Filled by prepare and only read by readRow, so it holds the target's keys only if prepare
	 * ran before rows are read.
	 */
	private Set<String> existingLicenses = new HashSet<>();
	
	@Override
	protected CassandraDSL.Table getSourceTable() {
		return LICENSE_TBL;
	}

	@Override
	protected CassandraDSL.Table getPartitionedTable() {
		return PARTITIONED_LICENSE_TBL;
	}

	@Override
	protected CassandraDSL.Column[] getSourceColumns() {
		return new CassandraDSL.Column[] { LICENSE_ID, LICENSE_KEY };
	}

	@Override
	protected CassandraDSL.Column[] getPartitionedColumns() {
		return new CassandraDSL.Column[] { LICENSE_ID, LICENSE_KEY };
	}
	
	@Override
	protected boolean shouldRunCleanup() {
		return true;
	}
	
	@Override
	protected void prepare() throws Exception {
		for (Row row : getCassandraClient().select(LICENSE_KEY)
			.from(PARTITIONED_LICENSE_TBL)
			.exec()) {
			// Index 0 is license_key, the only selected column.
			existingLicenses.add(row.getString(0));
		}
		logger.info(String.format("Found %d existing licenses.", existingLicenses.size()));
	}
	
	@Override
	protected Object[] readRow(Row row) throws Exception {
		// Indexes 0 and 1 follow getSourceColumns: license_id, then license_key.
		UUID licenseId = row.getUUID(0);
		// The delete is queued before the duplicate check, so rows skipped as existing are removed
		// from the old table as well.
		addCleanupStatement(
			getCassandraClient().delete
				.from(LICENSE_TBL)
				.where(LICENSE_ID.eq(licenseId))
				.bind()
		);
		String licenseKey = row.getString(1);

		if (existingLicenses.contains(licenseKey)) {
			logger.info("Skipping existing license: " + licenseId);
			return null;
		}
		return new Object[] { licenseId, licenseKey };
	}
}
