/*
 * Copies CA certificates from ca_certs_v2, whose rows already carry a bucket column, into
 * ca_certs_v3, which is defined with a bucket count of one. The source column list starts with the
 * bucket and the target list does not. readRow therefore reads the certificate fields one position
 * later than it writes them. It also queues a delete of each source row keyed by certificate text,
 * and shouldRunCleanup turns that cleanup on.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

import java.util.Set;

public class CACertificatePartitionKeyMigrationTask extends CassandraPartitionMigrationTask {

	/**
	 * Only one bucket is declared for ca_certs_v3.
	 */
	private static final int BUCKET_COUNT = 1;

	private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
	private static final CassandraDSL.Column CA_CERT = new CassandraDSL.Column("ca_cert", DataType.text());
	private static final CassandraDSL.Column IS_REVOKED = new CassandraDSL.Column("is_revoked");
	private static final CassandraDSL.Column ALIASES = new CassandraDSL.Column("aliases");
	private static final CassandraDSL.Column AWARE_NODES = new CassandraDSL.Column("aware_nodes");

	private static final CassandraDSL.Table CA_CERT_TBL = new CassandraDSL.Table("ca_certs_v2", BUCKET, CA_CERT,
			ALIASES, AWARE_NODES, IS_REVOKED);
	private static final CassandraDSL.Table PARTITIONED_CA_CERT_TBL = new CassandraDSL.Table("ca_certs_v3", BUCKET,
			BUCKET_COUNT, CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED);

	@Override
	protected CassandraDSL.Table getSourceTable() {
		return CA_CERT_TBL;
	}

	@Override
	protected CassandraDSL.Table getPartitionedTable() {
		return PARTITIONED_CA_CERT_TBL;
	}

	@Override
	protected CassandraDSL.Column[] getSourceColumns() {
		// BUCKET leads this list, so each field index in readRow is one higher than its place in
		// getPartitionedColumns.
		return new CassandraDSL.Column[] { BUCKET, CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED };
	}

	@Override
	protected CassandraDSL.Column[] getPartitionedColumns() {
		return new CassandraDSL.Column[] { CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED };
	}

	@Override
	protected boolean shouldRunCleanup() {
		return true;
	}

	@Override
	protected Object[] readRow(Row row) throws Exception {
		// Index 1 holds ca_cert because index 0 is the source bucket, which is not carried into
		// the returned values.
		final String cacert = row.getString(1);
		// The cleanup delete is matched on the certificate text alone.
		addCleanupStatement(getCassandraClient().delete.from(CA_CERT_TBL).where(CA_CERT.eq(cacert)).bind());
		final Set<String> aliases = row.getSet(2, String.class);
		final Set<String> awareNodes = row.getSet(3, String.class);
		final boolean isRevoked = row.getBool(4);

		// Order matches getPartitionedColumns: certificate, aliases, aware nodes, revoked flag.
		return new Object[] { cacert, aliases, awareNodes, isRevoked };
	}

}
