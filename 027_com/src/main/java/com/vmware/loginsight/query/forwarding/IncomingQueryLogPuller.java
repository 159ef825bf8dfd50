package com.vmware.loginsight.query.forwarding;

import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Looks for incoming log messages and extracts the relevant details in the form of
 * {@link QueryDetails}
 */
public class IncomingQueryLogPuller extends LogPuller<QueryDetails> {
  public static final Logger logger = CustomLogger.getLogger(IncomingQueryLogPuller.class);

  //The LI_QUERY_PIQL_CONSTRAINT_REGEX extracts the piql text of the query after the text "query: "
  private static final String LI_QUERY_PIQL_CONSTRAINT_REGEX = "query: (?<ibadax3mnfpxc5lfoj4v64djofwa0000>.*) \\[f";
  /**
   * Must equal the group name in the regex above, compared case-insensitively in itemForMessage.
   * If the two differ, the field is never recognised and every message is dropped.
   */
  private static final String LI_QUERY_PIQL_CONSTRAINT_FIELD_NAME = "ibadax3mnfpxc5lfoj4v64djofwa0000";

  //The LI_QUERY_FROM_CONSTRAINT_REGEX extracts the from value of the query after the text "f="
  private static final String LI_QUERY_FROM_CONSTRAINT_REGEX = "f=(?<ibadax3mnfpxc5lfoj4v6ztsn5wq0000>-?\\d+) t";
  private static final String LI_QUERY_FROM_CONSTRAINT_FIELD_NAME = "ibadax3mnfpxc5lfoj4v6ztsn5wq0000";

  //The LI_QUERY_TO_CONSTRAINT_REGEX extracts the to value of the query after the text "t="
  private static final String LI_QUERY_TO_CONSTRAINT_REGEX = "t=(?<ibadax3mnfpxc5lfoj4v65dp>-?\\d+)\\, token";
  private static final String LI_QUERY_TO_CONSTRAINT_FIELD_NAME = "ibadax3mnfpxc5lfoj4v65dp";

  //The LI_QUERY_TOKEN_CONSTRAINT_REGEX extracts the token value of the query after the text "token="
  private static final String LI_QUERY_TOKEN_CONSTRAINT_REGEX = "token=(?<ibadax3mnfpxc5lfoj4v65dpnnsw4000>[A-Fa-f0-9]+)\\] \\[";
  private static final String LI_QUERY_TOKEN_CONSTRAINT_FIELD_NAME = "ibadax3mnfpxc5lfoj4v65dpnnsw4000";

  //The LI_QUERY_ORIGIN_CONSTRAINT_REGEX extracts the origin value of the query after the text "origin[:=]?"
  private static final String LI_QUERY_ORIGIN_CONSTRAINT_REGEX = "origin[:=]?(?<ibadax3mnfpxc5lfoj4v633snftws3q0>\\w+)";
  private static final String LI_QUERY_ORIGIN_CONSTRAINT_FIELD_NAME = "ibadax3mnfpxc5lfoj4v633snftws3q0";

  //The INCOMING_QUERIES_PIQL_FORMAT is the PIQL query that is used to retrieve batches of incoming
  //queries.
  private static final String INCOMING_QUERIES_PIQL_FORMAT = "SELECT item0 FROM timestamp >= %d AND timestamp <= %d AND text:\"Incoming\" AND text:\"query\"" +
      " AND (java_class:\"logsearchmasterthrifthandler\" AND cluster_guid:\"xxxx\") as item0 ORDER BY item0.timestamp DESC";

  /**
   * Order is irrelevant because extracted fields are matched by name, not position.
   */
  private static final List<FieldConstraint> constraints = fieldConstraintsFromRegexes(Arrays.asList(
      LI_QUERY_PIQL_CONSTRAINT_REGEX,
      LI_QUERY_FROM_CONSTRAINT_REGEX,
      LI_QUERY_TO_CONSTRAINT_REGEX,
      LI_QUERY_TOKEN_CONSTRAINT_REGEX,
      LI_QUERY_ORIGIN_CONSTRAINT_REGEX));

  public IncomingQueryLogPuller(LogSearchMaster.Iface clientStub, String pullForClusterGuid, long lag) {
    // The literal "xxxx" is swapped for the cluster GUID here. The two %d placeholders are filled
    // later by LogPuller with the window bounds.
    super(clientStub, INCOMING_QUERIES_PIQL_FORMAT.replace("xxxx", pullForClusterGuid), constraints, lag);
  }

  /**
   * Returns null unless piql, from, to, token and origin were all extracted. -1 marks from and to
   * as absent, so a message whose value really is -1 is dropped as well.
   */
  @Override
  protected QueryDetails itemForMessage(MessageIdTimestamp mts) {
    if (mts.getMsgContent() == null || mts.getMsgContent().getAdditionalExtractedFields() == null) {
      return null; //Unexpected state
    }

    String piql = null;
    int from = -1;
    int to = -1;
    String token = null;
    String origin = null;
    //TODO: add query type

    LogMessage msg = mts.getMsgContent();
    String text = msg.getOriginalText();
    List<MessageField> extractedFields = msg.getAdditionalExtractedFields();
    for (MessageField f : extractedFields) {
      if (f.getName().equalsIgnoreCase(LI_QUERY_PIQL_CONSTRAINT_FIELD_NAME)) {
        piql = text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength());
      } else if (f.getName().equalsIgnoreCase(LI_QUERY_FROM_CONSTRAINT_FIELD_NAME)) {
        // parseInt throws for values outside the int range. The exception reaches LogPuller, which
        // logs it and skips this message.
        from = Integer.parseInt(text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength()));
      } else if (f.getName().equalsIgnoreCase(LI_QUERY_TO_CONSTRAINT_FIELD_NAME)) {
        to = Integer.parseInt(text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength()));
      } else if (f.getName().equalsIgnoreCase(LI_QUERY_TOKEN_CONSTRAINT_FIELD_NAME)) {
        token = text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength());
      } else if (f.getName().equalsIgnoreCase(LI_QUERY_ORIGIN_CONSTRAINT_FIELD_NAME)) {
        origin = text.substring(f.getStartPosition(), f.getStartPosition() + f.getLength());
      }
    }

    // Exceptions from the PIQL parse or the origin lookup below are handled the same way as parse
    // errors: LogPuller skips the message and the rest of the batch goes on.
    if (piql == null || token == null || origin == null || from == -1 || to == -1) {
      return null;
    }

    //Verify query is valid
    PIQLParser.mustParse(piql);
    //TODO: actual query type
    return new QueryDetails(piql, new ClientInfo().setOrigin(ClientOrigin.valueOf(origin)), token, from, to);
  }
}
