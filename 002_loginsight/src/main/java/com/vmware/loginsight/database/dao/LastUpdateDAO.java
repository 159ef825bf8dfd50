/*
 * Keeps one timestamp per table name in the last_updated table. getLastUpdateTimestamp reads it
 * and markUpdate sets it to the current clock. Both methods catch CassandraException and log it
 * instead of throwing, so callers never see a database failure directly.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class LastUpdateDAO extends CassandraClient {

  private static Logger logger = CustomLogger.getLogger(LastUpdateDAO.class);
  private static final CassandraDSL.Column TABLE_ID = new CassandraDSL.Column("table_id");
  private static final CassandraDSL.Column UPDATE_TIME = new CassandraDSL.Column("update_time");
  private static final CassandraDSL.Column[] ALL = new CassandraDSL.Column[] {TABLE_ID, UPDATE_TIME};
  private static final CassandraDSL.Table LAST_UPDATE_TABLE = new CassandraDSL.Table("last_updated", TABLE_ID, UPDATE_TIME);

  /**
   * Returns the stored millisecond time, or Long.MIN_VALUE when no row exists or the read fails,
   * so the caller cannot tell these two cases apart.
   */
  public long getLastUpdateTimestamp(String tableName) {
    long lastUpdate = Long.MIN_VALUE;
    try {
      Row row = select(UPDATE_TIME).from(LAST_UPDATE_TABLE).where(TABLE_ID.eq(tableName)).one();
      if (null != row) {
        lastUpdate = row.getLong(0);
      }
    } catch (CassandraException ex) {
      logger.error("Error fetching last update for " + tableName, ex);
    }
    return lastUpdate;
  }

  public void markUpdate(String tableName) {
    try {
      // Checks for an existing row first: a new table name gets an insert of both columns, while a
      // known one gets only update_time rewritten.
      if (null == select(UPDATE_TIME).from(LAST_UPDATE_TABLE).where(TABLE_ID.eq(tableName)).one()) {
        insert.into(LAST_UPDATE_TABLE, ALL).values(tableName, System.currentTimeMillis()).exec();
      } else {
        update(LAST_UPDATE_TABLE).set(UPDATE_TIME.eq(System.currentTimeMillis())).where(TABLE_ID.eq(tableName)).exec();
      }
    } catch (CassandraException ex) {
      logger.error("Error fetching last update for " + tableName, ex);
    }
  }
}
