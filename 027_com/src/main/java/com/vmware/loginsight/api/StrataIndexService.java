/*
 * Converts StrataMessage objects into UnparsedMessage records and hands them to the local log
 * importer over its Thrift client in one batch. It also forwards flush requests to the same
 * importer. Every message is checked and converted before any import call is made, so one bad
 * message rejects the whole batch and nothing is sent. Texts longer than the repository limit are
 * cut to that many characters and counted in a truncated-events metric.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.importer.ImportMessagesRequest;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logparser.LogParserManager;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.yammer.metrics.core.Counter;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class StrataIndexService {
  private final static String PARSER_NAME = LogParserManager.DEFAULT_PARSER_NAME;

  protected final static Logger logger = CustomLogger.getLogger(StrataIndexService.class);

  private final static LogInsightMetrics metrics = LogInsightMetrics.getInstance();
  /**
   * One counter is shared by all calls and goes up by one for each truncated message.
   */
  private final static Counter truncatedMessages = metrics.createCounter(StrataIndexService.class, "truncated-events");

  private final static StrataIndexService instance = new StrataIndexService();

  private StrataIndexService() {
  }

  public static StrataIndexService getInstance() {
    return instance;
  }

  /**
   * Indexes the specified strata messages.
   *
   * @param messages messages to index
   * @throws InvalidRequest
   *     if a message has no text or one of its fields has no value
   * @throws InternalServerError if an internal server error occurs during ingestion
   */
  public void indexMessages(List<StrataMessage> messages, String parserName) throws InvalidRequest, TimedOut, InternalServerError {
    // The repository config is read once per call, so every message in the batch uses the same
    // size limit.
    final RepositoryConfig repoConfig = RepositoryAccessUtils.getRepositoryConfig();
    List<UnparsedMessage> unparsedMessages = new ArrayList<UnparsedMessage>(messages.size());
    for (StrataMessage message : messages) {
      UnparsedMessage msg = new UnparsedMessage();
      // The timestamp is only passed on when it is set.
      if (message.getMessageTimestamp() != 0l) {
        msg.setTimestamp(message.getMessageTimestamp());
      }

      // Validate message
      if (message.getMessageText() == null) {
        throw new InvalidRequest("message text cannot be null");
      }
      // With a limit of 1000, a 1500-character text keeps its first 1000 characters and bumps the
      // counter, while a text of exactly 1000 characters is kept whole.
      if (message.getMessageText().length() > repoConfig.getMaxMessageSizeChars()) {
        msg.setText(message.getMessageText().substring(0, repoConfig.getMaxMessageSizeChars()));
        truncatedMessages.inc();
      } else {
        msg.setText(message.getMessageText());
      }

      // A null field list is skipped, but a null value inside a field rejects the whole batch.
      if (message.getFields() != null) {
        for (StrataField field : message.getFields()) {
          StrataValue value = field.getValue();
          if (value == null) {
            throw new InvalidRequest("field value cannot be null");
          }

          // A non-zero numeric value is sent as Double.toString, so 3 becomes "3.0"; a numeric
          // value of 0 falls through to the string from getValue().
          if (value.getType().equals(StrataType.NUMERIC) && value.getNumericValue() != 0) {
            double val = value.getNumericValue();
            msg.addToFields(new MessageField().setName(field.getName()).setContent(Double.toString(val)).setStartPosition(-1));
          } else {
            msg.addToFields(new MessageField().setName(field.getName()).setContent(value.getValue()).setStartPosition(-1));
          }
        }
      }
      unparsedMessages.add(msg);
    }

    try {
      LogImporterService.Iface importerClient =
          LogImporterServiceClientPools.getInstance().getLocalClientStub();
      importerClient.importMessages(new ImportMessagesRequest().setMessages(unparsedMessages)
          .setParserName(parserName != null ? parserName : PARSER_NAME));
    } catch (TException ex) {
      logger.error("Failed to index messages", ex);
      throw new InternalServerError("indexMessages failed: " + ex.getMessage());
    }
  }

  /**
   * Flushes initiated imports through the local log importer.
   *
   * @param timeoutMillis maximum amount of time to wait for the flush, in milliseconds; null means 0
   *
   * @return the result reported by the log importer's flush
   * @throws InternalServerError if an internal error occurs while waiting for flush
   */
  public boolean flushIndex(Long timeoutMillis) throws TimedOut, InternalServerError {
    try {
      LogImporterService.Iface importerClient =
          LogImporterServiceClientPools.getInstance().getLocalClientStub();
      // A null timeout is sent as 0, and the importer's boolean is returned unchanged.
      return importerClient.flush(timeoutMillis == null ? 0 : timeoutMillis);
    } catch (TException ex) {
      logger.warn("flushIndex failed: " + ex);
      throw new InternalServerError("flushIndex failed: " + ex.getMessage());
    }
  }
}
