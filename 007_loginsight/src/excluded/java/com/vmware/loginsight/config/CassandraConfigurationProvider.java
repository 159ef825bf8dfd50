/*
 * Keeps the cluster configuration as versioned blobs in a Cassandra table, with every row tagged
 * with the "user" config type. Writes go through a conditional insert that Cassandra applies only
 * if the row is absent; reads fetch one row and now and then prune old versions. All three public
 * operations take the same lock, so one instance runs only one config operation at a time, and set
 * and get record their durations in milliseconds to separate histograms.
 */
package com.vmware.loginsight.config;

import com.datastax.oss.driver.api.core.cql.BatchType;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Histogram;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class CassandraConfigurationProvider extends CassandraClient
    implements IConfigurationProvider {
  private static final Logger logger = CustomLogger.getLogger(CassandraConfigurationProvider.class);
  private static final LogWarningSuppressor warnLogger = new LogWarningSuppressor(
      logger, TimeUnit.MINUTES.toMillis(1));
  /**
   * Error returned to setConfig callers when the conditional insert is not applied.
   */
  private static final String SET_CONFIG_STALE_VERSION_ERROR = I18nUtil.encodeKey("com.vmware.loginsight.config.WorkerConfigurationProvider.setConfigInconsistentVersion");

  private static final String CONFIG_TABLE_NAME = "config";
  private static final String USER_CONFIG_TYPE = "user";
  private static final CassandraDSL.Column CONFIG_TYPE = new CassandraDSL.Column("config_type");
  private static final CassandraDSL.Column CONFIG_BLOB = new CassandraDSL.Column("config_blob");
  private static final CassandraDSL.Column CONFIG_VERSION = new CassandraDSL.Column("config_version");
  private static final CassandraDSL.Table CONFIG = new CassandraDSL.Table(CONFIG_TABLE_NAME,
      new CassandraDSL.Column[]{
          CONFIG_TYPE,
          CONFIG_BLOB,
          CONFIG_VERSION
      });
  /**
   * Columns read back by the selects; the type column appears only in the where clauses.
   */
  private static final CassandraDSL.Column[] CONFIG_COLUMNS = new CassandraDSL.Column[]{
      CONFIG_BLOB, CONFIG_VERSION
  };
  /**
   * IF NOT EXISTS makes this a lightweight transaction: Cassandra answers with a row whose first
   * column, [applied], says whether the insert happened, and isOperationSuccess reads that column.
   */
  private static final String INSERT_CONFIG_CQL = "INSERT INTO " + CONFIG_TABLE_NAME
      + " (" + CONFIG_TYPE + ", " + CONFIG_BLOB + ", " + CONFIG_VERSION + ") "
      + " VALUES (?, ?, ?) "
      + " IF NOT EXISTS ";

  /**
   * Shared by setConfig, getConfig and insertMyConfigIfTheirsEmptyOrOlder, so pruning during a
   * read never overlaps a write from the same instance.
   */
  private final Object synchLock = new Object();
  private final ConfigPullerConfig config;
  private final Random random = new Random();
  private final int cleanupIntervalPeriod;
  private final Histogram setConfigHist = LogInsightMetrics.getInstance().createHistogram(CassandraConfigurationProvider.class, "SetConfig");
  private final Histogram getConfigHist = LogInsightMetrics.getInstance().createHistogram(CassandraConfigurationProvider.class, "getConfig");

  public CassandraConfigurationProvider(ConfigPullerConfig config) {
    super(builder().setKeyspace(config.getKeyspace()));
    this.config = config;
    // The number of pulls in one cleanup interval, truncated by integer division: a 60-minute
    // interval with a 30000 ms pull interval gives 3600000 / 30000 = 120.
    this.cleanupIntervalPeriod = (int) (TimeUnit.MINUTES.toMillis(config.getCleanupIntervalMinutes()) / config.getPullIntervalMillis());
  }

  public SetConfigResult setConfig(SetConfigRequest request) {
    SetConfigResult result = null;

    long startTime = System.nanoTime();
    try {
      synchronized (synchLock) {
        result = pushConditionalConfigUpdate(request);
      }
    } finally {
      // Runs in finally so the histogram records the call even when it throws; the time measured
      // includes waiting for the lock.
      long endTime = System.nanoTime();
      long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
      setConfigHist.update(elapsedMillis);
    }

    return result;
  }

  @Override
  public GetConfigResult getConfig(GetConfigRequest request) throws ConfigurationException {
    GetConfigResult result = null;

    long startTime = System.nanoTime();
    try {
      synchronized (synchLock) {
        result = pullLatestConfig();
      }
    } finally {
      long endTime = System.nanoTime();
      long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
      getConfigHist.update(elapsedMillis);
    }

    return result;
  }

  /**
   * Inserts the given config blob into cassandra as the given version, unless that
   * version already exists there.
   * @param configBlob Config Blob
   * @param version Config version
   * @return Whether the insert statement was executed and returned a result row
   */
  @Override
  public boolean insertMyConfigIfTheirsEmptyOrOlder(String configBlob, int version) {
    synchronized (synchLock) {
      try {
        Row row = (Row) execute(INSERT_CONFIG_CQL, USER_CONFIG_TYPE, configBlob, version).one();
        // Returns true whenever Cassandra sends back a row, even if [applied] is false because the
        // row already existed; the applied flag only reaches the log.
        if (row == null) {
          warnLogger.warn("Unable to insert config to cassandra if not present, reason: NULL row returned");
          return false;
        } else {
          logger.info("Insert latest on-disk config to cassandra if needed was successful, config version #" + version + ", updated in cassandra = " + isOperationSuccess(row));
          return true;
        }
      } catch (CassandraException e) {
        warnLogger.warn("Unable to insert config to cassandra if not present, reason: " + e, e);
        return false;
      }
    }
  }

  private GetConfigResult pullLatestConfig() {
    try {
      // Takes the first row for the user type in the table's stored order; its version becomes the
      // returned config generation.
      Row row = (Row) select(CONFIG_COLUMNS)
          .from(CONFIG)
          .where(CONFIG_TYPE.eq(USER_CONFIG_TYPE))
          .limit(1)
          .exec()
          .one();
      if (row == null) {
        warnLogger.warn("Unable to get configuration, reason: NULL row returned");
        return new GetConfigResult()
            .setError("Unable to get configuration, reason: NULL row returned");
      } else {
        String blob = row.getString(CONFIG_BLOB.getName());
        int version = row.getInt(CONFIG_VERSION.getName());
        // nextInt draws a value from 0 to cleanupIntervalPeriod - 1 (at least 0), so 0 comes up
        // about once per that many reads, or once every 120 reads in the example above.
        int rand = random.nextInt(Math.max(cleanupIntervalPeriod, 1));

        if (rand == 0) {
          try {
            // Occasionally delete entries older than the latest backup_entries_count versions.
            int deleteBefore = (int) (version - config.getBackupEntriesCount());
            List<Row> rows = select(CONFIG_COLUMNS)
                .from(CONFIG)
                .where(CONFIG_TYPE.eq(USER_CONFIG_TYPE))
                .and(CONFIG_VERSION.lt(deleteBefore))
                .exec()
                .all();
            logger.info("Need to delete " + rows.size() + " old entries from cassandra");

            List<BoundStatement> stmts = new ArrayList<>(rows.size());
            for (Row r : rows) {
              int oldVersion = r.getInt(CONFIG_VERSION.getName());
              logger.info("Going to delete old backup config from cassandra, version # " + oldVersion);
              stmts.add(delete.from(CONFIG)
                  .where(CONFIG_TYPE.eq(USER_CONFIG_TYPE))
                  .and(CONFIG_VERSION.eq(oldVersion))
                  .bind());
            }

            // All deletes go in one unlogged batch; a CassandraException during cleanup is only
            // logged, so the read still returns the blob it already fetched.
            execute(BatchType.UNLOGGED, stmts);
          } catch (CassandraException e) {
            warnLogger.warn("Unable to delete old config entries from cassandra, reason: " + e);
          }
        }

        return new GetConfigResult()
            .setConfigBlob(blob)
            .setConfigGeneration(version);
      }
    } catch (CassandraException e) {
      warnLogger.warn("Unable to get configuration, reason: " + e);
      return new GetConfigResult()
          .setError(e.getMessage());
    }
  }

  // LWT = lightweight transactions
  private SetConfigResult pushConditionalConfigUpdate(SetConfigRequest request) {
    try {
      // The same conditional insert as in insertMyConfigIfTheirsEmptyOrOlder, using the request's
      // generation as the version.
      Row row = (Row) execute(
          INSERT_CONFIG_CQL,
          USER_CONFIG_TYPE,
          request.getConfigBlob(),
          request.getConfigGeneration()).one();
      if (row == null) {
        warnLogger.warn("Unable to set configuration, reason: NULL row returned");
        return new SetConfigResult().setError("Unable to set configuration, reason: NULL row returned");
      }
      boolean inserted = isOperationSuccess(row);
      // Not applied means the row already existed, so the caller gets the stale-version error.
      if (!inserted) {
        warnLogger.warn("Unable to set configuration because requested configuration version was older than latest cluster version. Please reload and retry. Attempted config version #" + request.getConfigGeneration());
        return new SetConfigResult().setError(SET_CONFIG_STALE_VERSION_ERROR);
      } else {
        logger.info("Successfully updated configuration in cassandra, config version #" + request.getConfigGeneration());
        return new SetConfigResult();
      }
    } catch (CassandraException e) {
      warnLogger.warn("Unable to set configuration, reason: " + e);
      // Cassandra failures come back as an error result carrying the exception text instead of
      // being thrown to the caller.
      return new SetConfigResult().setError(I18nUtil.encodeKey("com.vmware.loginsight.config.WorkerConfigurationProvider.setConfigFailed", e.toString()));
    }
  }

  private boolean isOperationSuccess(Row row) {
    // For lightweight transactions the first column tells whether the statement was applied.
    return row.getBool(0 /* [applied] column index */);
  }
}
