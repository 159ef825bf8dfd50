/*
 * Tells the base migration task how to copy host rows from the unbucketed ingestion_hosts_v2 table
 * into the 512-bucket ingestion_hosts_v3 table that HostCassandraDatabase uses. Only the host
 * name, source and last received time are copied, so alert_flag is not written for migrated rows.
 */
package com.vmware.loginsight.ingestion.misc;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraDSL.Column;
import com.vmware.loginsight.cassandra.CassandraDSL.Table;
import com.vmware.loginsight.cassandra.CassandraPartitionMigrationTask;

public class HostPartitionMigrationTask extends CassandraPartitionMigrationTask {

  private static final int BUCKET_COUNT = 512;

  private static final Column BUCKET = new Column("bucket", DataType.cint());
  private static final Column HOSTNAME = new Column("hostname", DataType.text());
  private static final Column SOURCE = new Column("source");
  private static final Column LAST_RECEIVED = new Column("last_received");

  private static final Table INGESTION_HOSTS =
      new Table("ingestion_hosts_v2", HOSTNAME, SOURCE, LAST_RECEIVED);

  private static final Table PARTITIONED_INGESTION_HOSTS =
      new Table("ingestion_hosts_v3",
          BUCKET,
          BUCKET_COUNT,
          HOSTNAME,
          SOURCE,
          LAST_RECEIVED);

  @Override
  protected Table getSourceTable() {
    return INGESTION_HOSTS;
  }

  @Override
  protected Table getPartitionedTable() {
    return PARTITIONED_INGESTION_HOSTS;
  }

  @Override
  protected Column[] getSourceColumns() {
    return new Column[] { HOSTNAME, SOURCE, LAST_RECEIVED };
  }

  @Override
  protected Column[] getPartitionedColumns() {
    return new Column[] { HOSTNAME, SOURCE, LAST_RECEIVED };
  }

  @Override
  protected boolean shouldRunCleanup() {
   return true;
  }

  /**
   * Queues a delete of the same row from the old table for the cleanup step, then returns the
   * values in the order of getPartitionedColumns.
   */
  @Override
  protected Object[] readRow(Row row) throws Exception {
    String hostname = row.getString(0);
    String source = row.getString(1);

    addCleanupStatement(
        getCassandraClient()
            .delete.from(INGESTION_HOSTS)
            .where(HOSTNAME.eq(hostname))
            .and(SOURCE.eq(source))
            .bind());

    return new Object[] { hostname, source, row.getLong(2) };
  }

}
