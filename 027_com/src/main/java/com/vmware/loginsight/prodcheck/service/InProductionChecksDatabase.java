/*
 * Stores in-production check results in a Cassandra table, reading them back by check name alone
 * or by check name and node token. writeFullCheckResult refuses results that are not fully
 * defined, then unwraps the node token, status and start/finish times into column values. Both
 * readers rebuild CheckResult objects through rowToCheckResult. The sequence column is written as
 * zero on every insert and is never read back. Every CassandraException is rethrown as
 * CheckResultStoreException.
 */
package com.vmware.loginsight.prodcheck.service;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.prodcheck.lib.CheckResult;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class InProductionChecksDatabase extends CassandraClient
    implements CheckResultStore {

  private static final CassandraDSL.Column CHECK_NAME = new CassandraDSL.Column("check_name");
  private static final CassandraDSL.Column NODE_TOKEN = new CassandraDSL.Column("node_token");
  private static final CassandraDSL.Column RESULT_BLOB = new CassandraDSL.Column("result_blob");
  private static final CassandraDSL.Column RESULT_STATUS = new CassandraDSL.Column("result_status");
  private static final CassandraDSL.Column SUGGESTED_RESOLUTION = new CassandraDSL.Column("suggested_resolution");
  private static final CassandraDSL.Column START = new CassandraDSL.Column("start");
  private static final CassandraDSL.Column FINISH = new CassandraDSL.Column("finish");
  private static final CassandraDSL.Column SEQUENCE = new CassandraDSL.Column("sequence");
  /**
   * Column order here fixes the order of values in writeFullCheckResult's insert.
   */
  private static final CassandraDSL.Column[] ALL = { CHECK_NAME, NODE_TOKEN,
      RESULT_BLOB, RESULT_STATUS, SUGGESTED_RESOLUTION, START,
      FINISH, SEQUENCE };

  private static final CassandraDSL.Table IN_PRODUCTION_CHECKS_TABLE =
      new CassandraDSL.Table("in_production_checks", ALL);

  /**
   * Written into the sequence column of every inserted row.
   */
  private static final Long ZERO_LONG = new Long(0L);

  /**
   * QUORUM is used for all three consistency levels; the middle retry policy is the timed
   * downgrading one, the other two are driver defaults.
   */
  public InProductionChecksDatabase() {
    super(null, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
        Policies.defaultRetryPolicy(), new TimedDowngradingConsistencyRetryPolicy(),
        Policies.defaultRetryPolicy());
  }

  public void writeFullCheckResult(CheckResult result)
      throws CheckResultStoreException {
    // The unwrapping calls below depend on this check; an empty node token Optional or an empty
    // start or finish would otherwise throw while the values are built.
    if (!result.isFullyDefined()) {
      throw new CheckResultStoreException(
          "Cannot write incomplete result data");
    }
    try {
      // Status is stored as its toString text and turned back into an enum by Status.getEnum in
      // rowToCheckResult.
      insert.into(IN_PRODUCTION_CHECKS_TABLE, ALL)
          .values(
              result.getCheckName(),
              result.getNodeToken().get(),
              result.getJsonResult(),
              result.getStatus().toString(),
              result.getSuggestion(),
              result.getStart().getAsLong(),
              result.getFinish().getAsLong(),
              ZERO_LONG)
          .exec();
    } catch (CassandraException e) {
      throw new CheckResultStoreException(e);
    }
  }

  @Override
  public Optional<CheckResult> getNodeCheckResult(String checkName,
      String nodeToken)
          throws CheckResultStoreException {
    Row row;
    try {
      // Only one row is taken; when nothing matches, the row is null and rowToCheckResult returns
      // an empty Optional.
      row =
          select(ALL).from(IN_PRODUCTION_CHECKS_TABLE)
              .where(CHECK_NAME.eq(checkName)).and(NODE_TOKEN.eq(nodeToken))
              .one();
    } catch (CassandraException e) {
      throw new CheckResultStoreException(e);
    }
    return rowToCheckResult(row);
  }

  @Override
  public List<CheckResult> getClusterCheckResult(String checkName)
      throws CheckResultStoreException {
    ResultSet rs;
    try {
      rs = select(ALL).from(IN_PRODUCTION_CHECKS_TABLE)
          .where(CHECK_NAME.eq(checkName)).exec();
    } catch (CassandraException e) {
      throw new CheckResultStoreException(e);
    }

    // Rows are streamed sequentially in result-set order; the get() call here only unwraps
    // non-null rows, which rowToCheckResult always wraps in a present Optional.
    return StreamSupport.stream(rs.spliterator(), false)
        .map(row -> rowToCheckResult(row).get())
        .collect(Collectors.toList());
  }

  /**
   * Returns an empty Optional only for a null row; otherwise it builds a CheckResult from seven
   * columns and leaves sequence unread.
   */
  private Optional<CheckResult> rowToCheckResult(Row row) {
    if (row == null) {
      return Optional.empty();
    }
    // If getEnum returns an empty Optional for the stored status text, the get() call throws
    // NoSuchElementException instead of returning an empty result.
    return Optional
        .of(new CheckResult(row.getString(CHECK_NAME.getName()),
            row.getString(NODE_TOKEN.getName()),
            row.getString(RESULT_BLOB.getName()),
            CheckResult.Status.getEnum(row.getString(RESULT_STATUS.getName())).get(),
            row.getString(SUGGESTED_RESOLUTION.getName()),
            row.getLong(START.getName()),
            row.getLong(FINISH.getName())));
  }
}
