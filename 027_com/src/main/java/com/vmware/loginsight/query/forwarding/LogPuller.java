/*
 * Pulls batches of log messages from a LogSearchMaster with a timestamp-bounded PIQL search and
 * turns each hit into an item through the abstract itemForMessage. The public getNextBatch picks a
 * window that trails the current time by lag and runs the private search over it. It advances
 * queriesPulledUptoTs only when that search returns a list. The PIQL format string must take two
 * %d values, start then end, and the constraints list sets which regex fields the search extracts.
 */
package com.vmware.loginsight.query.forwarding;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public abstract class LogPuller<T> {
  public static final Logger logger = CustomLogger.getLogger(LogPuller.class);

  protected static final int RPC_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(5);
  private static final long MAX_PULL_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

  private static final String STRATA_VERSION = Version.getDefaultInstance().version();

  private final LogSearchMaster.Iface clientStub;
  private final String piqlFormatString;
  private final List<FieldConstraint> constraints;
  private final long lag;
  /**
   * Starts at 0, so the first window is bounded only by MAX_PULL_INTERVAL_MILLIS.
   */
  private long queriesPulledUptoTs = 0;

  public LogPuller(LogSearchMaster.Iface clientStub, String piqlFormatString, List<FieldConstraint> constraints, long lag) {
    this.clientStub = clientStub;
    this.piqlFormatString = piqlFormatString;
    this.constraints = constraints;
    this.lag = lag;
  }

  public Collection<T> getNextBatch () {
    long now = System.currentTimeMillis();

    //We pull queries for log messages received after the last query we got
    //response for but no later than MAX_PULL_INTERVAL_MILLIS
    long startTs = Math.max(now - MAX_PULL_INTERVAL_MILLIS - lag, queriesPulledUptoTs);
    // With now = 1,000,000,000 and lag = 60,000, endTs is 999,940,000 and the lower bound is at
    // least 999,640,000. The window is therefore never wider than five minutes.
    long endTs = now - lag;

    try {
      List<T> results = getNextBatch(startTs, endTs);
      // Null means the search was cancelled, so the window is not advanced and the next call
      // covers it again. An empty list still advances it.
      if (results != null) {
        queriesPulledUptoTs = endTs;
        return results;
      }
    } catch (Exception e) {
      // Failures are logged and swallowed, and the window stays where it was.
      logger.error ("Error pulling queries, reason: " + e, e);
    }

    return Collections.emptyList();
  }

  protected abstract T itemForMessage (MessageIdTimestamp mts);

  private List<T> getNextBatch(long startTs, long endTs) throws TException {
    List<T> results = new ArrayList<>();

    ClientInfo forwarderInfo = new ClientInfo().setOrigin(ClientOrigin.TESTING).setUserName("query-forwarder");

    // A fresh token per search lets an incomplete search be cancelled by that token.
    String token = LogSearchMasterTokenGenerator.next();

    //IMPORTANT: Since queries are fetched in descending order, with the most recent first,
    //the same query can be picked up in two consecutive batches
    //(especially if there are many incoming messages in the window)
    //so callers must be wary of this and ensure queries are not processed twice
    String piql = String.format(piqlFormatString, startTs, endTs);
    long startTime = System.currentTimeMillis();
    // Only results 1 to 100 are requested, and the same five-minute value is passed as the call's
    // timeout.
    SearchResults searchResults = clientStub.search(new MasterSearchRequest()
        .setVersion(STRATA_VERSION)
        .setRequestToken(token)
        .setQuery(piql)
        .setResultsFrom(1)
        .setResultsTo(100)
        .setClientInfo(forwarderInfo)
        .setFieldsToExtract(constraints),
        TimeUnit.MINUTES.toMillis(5));
    QueryForwarderStats.logPullerSearchOpHistogram.update(System.currentTimeMillis() - startTime);
    // A null result or one with more to follow counts as incomplete.
    if (searchResults == null || searchResults.isMoreToFollow()) {
      logger.error("Query for retrieving next batch didn't complete within 5 minutes, canceling, token = " + token);
      clientStub.cancel(token);
      return null;
    }

    if (searchResults.getMessageResults() == null
        || searchResults.getMessageResults().getMsgIds() == null) {
      logger.error("Badly formatted forwarded batch query result = " + searchResults);
      return results;
    }

    // A message that fails or maps to null is logged and skipped, so one bad message never drops
    // the rest of the batch.
    for (MessageIdTimestamp mts : searchResults.getMessageResults().getMsgIds()) {
      try {
        T item = itemForMessage (mts);
        if (item != null) {
          logger.info("Processing item: " + item);
          results.add(item);
        } else {
          logger.error("Unexpected message: " + mts);
        }
      } catch (Exception e) {
        logger.error("Skipping due to unexpected error processing message: " + mts, e);
      }
    }

    return results;
  }

  /**
   * Each regex becomes one FieldConstraint with a null second argument, in the collection's
   * iteration order.
   */
  protected static List<FieldConstraint> fieldConstraintsFromRegexes(Collection<String> regexes) {
    List<FieldConstraint> fieldConstraints = new ArrayList<>(regexes.size());
    for (String regex : regexes) {
      fieldConstraints.add(new FieldConstraint(regex, null));
    }
    return fieldConstraints;
  }
}
