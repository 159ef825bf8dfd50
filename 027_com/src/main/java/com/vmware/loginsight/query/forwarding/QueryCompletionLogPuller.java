package com.vmware.loginsight.query.forwarding;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Looks for completion log messages and extracts the relevant details in the form of
 * {@link QueryCompletionDetails}
 */
public class QueryCompletionLogPuller extends LogPuller<QueryCompletionDetails> {
  public static final Logger logger = CustomLogger.getLogger(QueryCompletionLogPuller.class);

  //The QUERY_TOKEN_REGEX extracts the token of the query that we want to find the response for,
  //after the text "token: "
  private static final String QUERY_TOKEN_REGEX = "token: (?<ibadax3rovsxe6jnorxwwzlo>[A-Fa-f0-9]+),";
  /**
   * Must equal the group name in QUERY_TOKEN_REGEX. Matching is case-insensitive, but any other
   * difference makes every message drop for lack of a token.
   */
  private static final String QUERY_TOKEN_FIELD_NAME = "ibadax3rovsxe6jnorxwwzlo";

  //The LAST_RESPONSE_TIME_REGEX extracts the response time of the query after the text "last-response-time: "
  private static final String LAST_RESPONSE_TIME_REGEX = "last\\-response\\-time: (?<ibadax3mmfzxillsmvzxa33oonss25djnvss23lt>-?\\d+) msec";
  private static final String LAST_RESPONSE_TIME_FIELD_NAME = "ibadax3mmfzxillsmvzxa33oonss25djnvss23lt";

  //The QUERY_ORIGIN_REGEX extracts the Origin of the query  from the cached query log message
  private static final String QUERY_ORIGIN_REGEX = "origin[:=]? (?<ibadax3wnv3v63djl5yxkzlspfpw64tjm5uw4000>\\S+),";
  /**
   * The regex needs a space after the optional separator and a trailing comma. A line without them
   * yields no origin, and the details carry null.
   */
  private static final String QUERY_ORIGIN_FIELD_NAME = "ibadax3wnv3v63djl5yxkzlspfpw64tjm5uw4000";

  //The QUERY_TYPE_REGEX extracts the query type from the cached completed query cache
  private static final String QUERY_TYPE_REGEX = "type[:=]? (?<ibadax3wnv3v63djl5yxkzlspfpxi6lqmu000000>\\S+),";
  private static final String QUERY_TYPE_FIELD_NAME = "ibadax3wnv3v63djl5yxkzlspfpxi6lqmu000000";

  //The COMPLETED_QUERIES_PIQL_FORMAT is the PIQL query that is used to retrieve batches of completed
  //queries.
  private static final String COMPLETED_QUERIES_PIQL_FORMAT = "SELECT item0 FROM timestamp >= %d AND timestamp <= %d" +
      " AND (java_class:\"com.vmware.loginsight.analytics.distributed.distributedlogsearcher\" AND text:\"master returned last result\" AND NOT text:\"machine_learning_schema_discovery\" AND cluster_guid:\"xxxx\")" +
      " as item0 ORDER BY item0.timestamp DESC";

  private static final List<FieldConstraint> constraints = fieldConstraintsFromRegexes(Arrays.asList(
      QUERY_TOKEN_REGEX,
      LAST_RESPONSE_TIME_REGEX,
      QUERY_ORIGIN_REGEX,
      QUERY_TYPE_REGEX));

  /**
   * Completion messages are not parsed for a cluster GUID. The GUID this puller filters on is
   * attached to every result.
   */
  private final String pullForClusterGuid;

  public QueryCompletionLogPuller(LogSearchMaster.Iface clientStub, String pullForClusterGuid, long lag) {
    // "xxxx" becomes the cluster GUID. The %d placeholders are filled per batch with the window
    // bounds.
    super(clientStub, COMPLETED_QUERIES_PIQL_FORMAT.replace("xxxx", pullForClusterGuid), constraints, lag);
    this.pullForClusterGuid = pullForClusterGuid;
  }

  @Override
  protected QueryCompletionDetails itemForMessage (MessageIdTimestamp mts) {

    if (mts.getMsgContent() == null || mts.getMsgContent().getAdditionalExtractedFields() == null) {
      return null; //Unexpected state
    }

    String queryToken = null;
    long lastResponseTimeMs = -1;
    String queryOrigin = null;
    String queryType = null;

    LogMessage msg = mts.getMsgContent();
    String text = msg.getOriginalText();
    List<MessageField> extractedFields = msg.getAdditionalExtractedFields();
    for (MessageField f : extractedFields) {
      if (f.getName().equalsIgnoreCase(QUERY_TOKEN_FIELD_NAME)) {
        queryToken = text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength());
      } else if (f.getName().equalsIgnoreCase(LAST_RESPONSE_TIME_FIELD_NAME)) {
        // parseLong throws on digits beyond the long range. LogPuller catches the exception and
        // skips the message.
        lastResponseTimeMs = Long.parseLong(text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength()));
      } else if (f.getName().equalsIgnoreCase(QUERY_ORIGIN_FIELD_NAME)) {
        queryOrigin = text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength());
      } else if (f.getName().equalsIgnoreCase(QUERY_TYPE_FIELD_NAME)) {
        queryType = text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength());
      }
    }

    // Only the token and the response time are required; origin and type may be null in the
    // result. -1 marks the time as absent, so a logged time of exactly -1 also drops the message.
    if (queryToken == null || lastResponseTimeMs == -1) {
      return null;
    }

    return new QueryCompletionDetails(queryToken, lastResponseTimeMs, queryOrigin, queryType, pullForClusterGuid);
  }

}
