/*
 * Converts fetched Strata messages into importer messages and sends them to the local log importer
 * over Thrift. indexMessages splits the input into batches of 100 and passes each batch to
 * indexMessagesFeeding. indexMessagesFeeding converts every message with
 * unparsedMessageFromStrataMessage and sends the whole batch as one importMessages request under
 * the parser name "syslog-live". Text longer than the repository's maximum message size is cut and
 * counted in a shared counter, and Thrift failures become InternalServerError.
 */
package com.vmware.loginsight.vsphere.events;

import com.vmware.loginsight.api.StrataService;
import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.importer.ImportMessagesRequest;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.repository.RepositoryAccessUtils;
import com.vmware.vapi.Message;
import com.vmware.vapi.bindings.exception.InternalServerError;
import com.vmware.vapi.bindings.exception.InvalidRequest;
import com.vmware.vapi.bindings.exception.TimedOut;
import com.yammer.metrics.core.Counter;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 *
 *         Indexer is responsible for indexing the VC events in Log Insight.
 *
 *         It converts Strata messages to UnparsedMessage, packs them together in importMessages request and sends it
 *         to Log Insight in RPC call.
 *
 */
public class EventsIndexer {
   private static final Logger logger = CustomLogger.getLogger(EventsIndexer.class);

   private static final LogInsightMetrics metrics = LogInsightMetrics.getInstance();
   /**
    * Static, so every instance shares it; it counts messages whose text was cut to the configured
    * maximum length.
    */
   private static final Counter truncatedMessages = metrics.createCounter(VimEventMonitor.class, "truncated-events");

   private RepositoryConfig repoConfig = RepositoryAccessUtils.getRepositoryConfig();

   /**
    * Index a list of Strata messages. Each time 100 messages are submitted for indexing.
    *
    * @param messages
    * @param hostname
    * @throws InternalServerError
    */
   public synchronized void indexMessages(List<StrataService.StrataMessage> messages, String hostname)
         throws InternalServerError {
      try {
         // The list must be non-empty, since its first and last timestamps are read for this log
         // line.
         logger.info("[" + hostname + "] Sending " + messages.size() + " messages with time period " + DateTimeUtils.convertLongToFormattedDate(messages.get(0).getMessageTimestamp()) + " "
               + DateTimeUtils.convertLongToFormattedDate(messages.get(messages.size() - 1).getMessageTimestamp()) + " to be indexed.");

         final int MAX_MESSAGE_LIST_SIZE = 100;
         // Walks the list in windows of 100: with 250 messages it sends subList(0,100), (100,200)
         // and (200,250) in that order, and earlier batches stay indexed if a later one fails.
         for (int i = 0; i < messages.size(); i += MAX_MESSAGE_LIST_SIZE) {
            int end = Math.min(i + MAX_MESSAGE_LIST_SIZE, messages.size());
            this.indexMessagesFeeding(messages.subList(i, end), "syslog-live");
         }
         logger.info("[" + hostname + "] All " + messages.size() + " messages have been indexed successfully.");
      } catch (InternalServerError e) {
         logger.error("[" + hostname + "] failed to ingest fetched events to Log Insight", e);
         throw e;
      }
   }

   private UnparsedMessage unparsedMessageFromStrataMessage(StrataService.StrataMessage strataMsg) {
      UnparsedMessage unparsedMsg = new UnparsedMessage();
      // A missing timestamp leaves the importer message's timestamp unset rather than failing.
      if (strataMsg.getMessageTimestamp() != null) {
         unparsedMsg.setTimestamp(strataMsg.getMessageTimestamp());
      }
      // A null text rejects this message and, through the stream in indexMessagesFeeding, its
      // whole batch before anything is sent.
      if (strataMsg.getMessageText() == null) {
         throw new InvalidRequest(new Message[]{message("message text cannot be null")});
      } else if (strataMsg.getMessageText().length() > repoConfig.getMaxMessageSizeChars()) {
         // Keeps only the first maximum-size characters: with a limit of 10000, a 12000-character
         // text keeps characters 0 to 9999 and adds one to the counter.
         unparsedMsg.setText(strataMsg.getMessageText().substring(0, repoConfig.getMaxMessageSizeChars()));
         truncatedMessages.inc();
      } else {
         unparsedMsg.setText(strataMsg.getMessageText());
      }

      if (strataMsg.getFields() != null) {
         for (StrataService.StrataField field : strataMsg.getFields()) {
            StrataService.StrataValue value = field.getValue();
            if (value == null) {
               throw new InvalidRequest(new Message[]{message("field value cannot be null")});
            } else if (value.getType().equals(StrataService.StrataType.NUMERIC) && value.getNumericValue() != null) {
               unparsedMsg.addToFields(new MessageField().setName(field.getName()).setContent(Double.toString(value.getNumericValue())).setStartPosition(-1));
            } else {
               unparsedMsg.addToFields(new MessageField().setName(field.getName()).setContent(value.getValue()).setStartPosition(-1));
            }
         }
      }
      return unparsedMsg;
   }

   /**
    * Converts the Strata messages and sends them to the local log importer in one request.
    *
    * @param strataMsgs strata message list.
    * @param parserName parser name.
    * @throws InvalidRequest
    * @throws TimedOut
    * @throws InternalServerError
    */
   public void indexMessagesFeeding(List<StrataService.StrataMessage> strataMsgs, String parserName)
         throws InvalidRequest, TimedOut, InternalServerError {
      // Every message in the batch is converted before a client is fetched, so one bad message
      // means no RPC for that batch.
      List<UnparsedMessage> unparsedMessages = strataMsgs.stream().map(this::unparsedMessageFromStrataMessage)
            .collect(Collectors.toList());

      try {
         LogImporterService.Iface importerClient = LogImporterServiceClientPools.getInstance().getLocalClientStub();
         importerClient.importMessages(new ImportMessagesRequest().setMessages(unparsedMessages).setParserName(parserName));
      } catch (TException e) {
         logger.error("Failed to index messages", e);
         throw new InternalServerError(new Message[]{message("indexMessages failed: " + e.getMessage())});
      }
   }

   /**
    * Builds a vAPI message whose identifier is the current time in milliseconds as a string, with
    * the given text and no arguments.
    */
   public static Message message(String val) {
      return new Message(String.valueOf(System.currentTimeMillis()), val, new String[0]);
   }
}
