/*
 * Moves CA certificates from the unbucketed ca_certs table into ca_certs_v2, which adds an integer
 * bucket column with a bucket count of one. Source and target use the same four columns in the
 * same order. readRow reads them at positions 0 to 3 and returns them unchanged, and it queues a
 * delete of each source row keyed by its certificate text. shouldRunCleanup returns true to turn
 * that cleanup on.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

import java.util.Set;

public class CACertificatePartitionMigrationTask extends CassandraPartitionMigrationTask {
    
    private static final int BUCKET_COUNT = 1;
    
    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
    private static final CassandraDSL.Column CA_CERT = new CassandraDSL.Column("ca_cert", DataType.text());
    private static final CassandraDSL.Column IS_REVOKED = new CassandraDSL.Column("is_revoked");
    private static final CassandraDSL.Column ALIASES = new CassandraDSL.Column("aliases");
    private static final CassandraDSL.Column AWARE_NODES = new CassandraDSL.Column("aware_nodes");
    
    /**
     * Unlike the v2 table below, this source table has no bucket column.
     */
    private static final CassandraDSL.Table CA_CERT_TBL = new CassandraDSL.Table("ca_certs", 
            CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED);
    private static final CassandraDSL.Table PARTITIONED_CA_CERT_TBL = new CassandraDSL.Table("ca_certs_v2", 
            BUCKET, BUCKET_COUNT, 
            CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED);
    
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
        // Same order as getPartitionedColumns, which lets readRow copy values position for
        // position.
        return new CassandraDSL.Column[] {CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED};
    }

    @Override
    protected CassandraDSL.Column[] getPartitionedColumns() {
        return new CassandraDSL.Column[] {CA_CERT, ALIASES, AWARE_NODES, IS_REVOKED};
    }

    @Override
    protected boolean shouldRunCleanup() {
        return true;
    }
    
    @Override
    protected Object[] readRow(Row row) throws Exception {
        // The certificate text is read first because it is needed both for the cleanup delete and
        // as the first output value.
        final String cacert = row.getString(0);
        addCleanupStatement(getCassandraClient().delete
                .from(CA_CERT_TBL)
                .where(CA_CERT.eq(cacert))
                .bind());
        // Positions 1 to 3 follow getSourceColumns: aliases and aware_nodes as sets of strings,
        // then is_revoked.
        final Set<String> aliases = row.getSet(1, String.class);
        final Set<String> awareNodes = row.getSet(2, String.class);
        final boolean isRevoked = row.getBool(3);
        return new Object[] { cacert, aliases, awareNodes, isRevoked };
    }

}
