/*
 * Turns batches of log messages into stored writes. importMessages first sends any already-parsed
 * messages through processMessages, then parses the raw ones with a named parser or converts them
 * as-is, and sends those through processMessages too. processMessages runs the mutators and
 * observers, except for non-default partitions, and writeMessages sanitizes each message before
 * passing the list to the bucket writers. Parser configs are cached by name in parserMap. A daemon
 * timer raises parserConfigNeedsRefresh, and the next lookup then clears that cache.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.stats.IngestionStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logparser.InvalidParserException;
import com.vmware.loginsight.logparser.LogParser;
import com.vmware.loginsight.logparser.LogParserManager;
import com.vmware.loginsight.logparser.ParserConfigReader;
import com.vmware.loginsight.logparser.ParserNotFoundException;
import com.vmware.loginsight.repository.WriteResult;
import com.vmware.loginsight.repository.WriteResultFuture;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Logger;

public class LogImporter implements IUnparsedLogImporter {
   private static final Logger logger = CustomLogger.getLogger(LogImporter.class);

   protected ParserConfigReader parserConfigReader;
   /**
    * Cache of parser configs by parser name; it is cleared as a whole on each refresh, so entries
    * are reloaded lazily one name at a time.
    */
   private final Map<String, ParserConfigReader> parserMap = new HashMap<>();
   /**
    * Written by the timer thread and read and reset by getParserConfigReader.
    */
   private boolean parserConfigNeedsRefresh = false;
   /**
    * Stays 0 when the constructor gets a non-positive period; it is still passed on to
    * LogParserManager.parserConfigForName.
    */
   private int configRefreshPeriodInSec;
   private final IParsedLogMessagesConsumer bucketWriters;
   protected final List<AbstractLogMessagesObserver> observers;
   protected final List<AbstractLogMessagesMutator> mutators;

   public LogImporter(IParsedLogMessagesConsumer bucketWriters, int configRefreshPeriodInSec,
         List<AbstractLogMessagesMutator> mutators,
         List<AbstractLogMessagesObserver> observers) {
      this.bucketWriters = bucketWriters;
      this.mutators = mutators;
      this.observers = observers;
      if (configRefreshPeriodInSec > 0) {
         this.configRefreshPeriodInSec = configRefreshPeriodInSec;
         long refreshMillis = configRefreshPeriodInSec * 1000L;
         // The daemon timer does not keep the JVM alive; it first fires after one full period and
         // then repeats every period, only setting the flag, so the reload happens on the next
         // parser lookup.
         new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
               parserConfigNeedsRefresh = true;
            }
         }, refreshMillis, refreshMillis);
      }
   }

   @Override
   public WriteResultFuture importMessages(final MessagesParsingContext request, IngestionTaskInfo taskInfo) {
      WriteResultFuture futureResult = new WriteResultFuture();
      // Volume is recorded for the whole request before any parsing, so messages that later fail
      // to parse are still counted.
      IngestionMetricsService.addIngestionVolume(request, taskInfo);
      if (request.getParsedMessagesSize() > 0) {
         Future<List<WriteResult>> res = processMessages(request.getParsedMessages(), taskInfo);
         if (res != null) {
            futureResult.addFuture(res);
         }
      }

      if (request.getUnparsedMessagesSize() <= 0) {
         return futureResult;
      }

      List<LogMessage> parsedMsgs;
      // With no parser name the raw messages are converted as-is, using the fallback timestamp
      // where needed.
      if (request.parserName == null || request.parserName.isEmpty()) {
         parsedMsgs = MessagesParsingContextHelper.convertToParsed(request.unparsedMessages, request.fallbackTimestamp);
      } else {
         try {
            ParserConfigReader parserConfig = getParserConfigReader(request.parserName);
            LogParser logParser = new LogParser(parserConfig);
            parsedMsgs = logParser.parseMessages(
                  request.unparsedMessages,
                  request.fallbackTimestamp
                  );

         } catch (Exception e) {
            // Any failure to load or run the parser falls back to the same conversion used when no
            // parser is named, so the batch is not lost.
            logger.warn("Skipped parsing because: " + e.getMessage());
            parsedMsgs = MessagesParsingContextHelper.convertToParsed(request.unparsedMessages, request.fallbackTimestamp);
         }
      }

      // Messages the parser dropped count as failed: for example, 10 unparsed messages that yield
      // 8 parsed ones report 2 failures.
      int failed = request.unparsedMessages.size() - parsedMsgs.size();
      if (failed > 0) {
         taskInfo.incrementFinished(0, failed);
      }
      if (!parsedMsgs.isEmpty()) {
         Future<List<WriteResult>> f = processMessages(parsedMsgs, taskInfo);
         if (f != null) {
            futureResult.addFuture(f);
         }
      }
      return futureResult;
   }

   private Future<List<WriteResult>> processMessages(List<LogMessage> messages, IngestionTaskInfo taskInfo) {
      // Messages for a non-default partition skip every mutator and observer and go straight to
      // writing.
      if (taskInfo.getPartitionId() != null && !taskInfo.getPartitionId().equals(DataPartitionDef.getDefaultPartitionId())) {
         IngestionStats.getInstance().offered(messages == null ? 0 : messages.size());
         return writeMessages(messages, taskInfo);
      }

      // Parsing is done. Run the early mutators, then the observers, then the late mutators.
      for (AbstractLogMessagesMutator mutator : mutators) {
         // Each mutator is called twice, first with the pair (Integer.MIN_VALUE, 10000) and later
         // with (10001, Integer.MAX_VALUE), and its returned list replaces the messages; observers
         // get (0, 0) and their return value is ignored.
         messages = mutator.processAndInstrument(messages, new Pair(Integer.MIN_VALUE, 10000));
      }
      for (AbstractLogMessagesObserver listener : observers) {
         listener.processAndInstrument(messages, new Pair(0, 0));
      }
      for (AbstractLogMessagesMutator mutator : mutators) {
         messages = mutator.processAndInstrument(messages, new Pair(10001, Integer.MAX_VALUE));
      }
      IngestionStats.getInstance().offered(messages == null ? 0 : messages.size());
      return writeMessages(messages, taskInfo);
   }

   /**
    * Field names are matched case-insensitively. "text" and "timestamp" are always removed, and of
    * any names equal after lowercasing only the first met in the map's iteration order is kept.
    * For example, fields Text, host, HOST and app leave host and app.
    */
   protected void sanitize(LogMessage m) {
      if (m.getTimestamp()<0) {
         // negative timestamps are clamped to zero
         m.setTimestamp(0);
      }
      if (!m.isSetFields()) {
         return;
      }
      Set<String> fieldNames = new TinySet<String>();
      fieldNames.add("text".toLowerCase());
      fieldNames.add("timestamp".toLowerCase());
      Iterator<Map.Entry<String,LogField>> it = m.getFields().entrySet().iterator();
      while(it.hasNext()) {
         Map.Entry<String,LogField> e = it.next();
         String n = e.getKey().toLowerCase();
         if (fieldNames.contains(n)) {
            // remove duplicated and reserved by internal (non user-defined) field names
            it.remove();
         } else {
            fieldNames.add(n);
         }
      }
   }

   /**
    * Sanitizing changes the messages in place before they are handed to the bucket writers, whose
    * future is returned unchanged.
    */
   protected Future<List<WriteResult>> writeMessages(List<LogMessage> messages, IngestionTaskInfo taskInfo) {
      for (LogMessage message : messages) {
         sanitize(message);
      }
      return bucketWriters.putMessages(messages, taskInfo);
   }

   protected ParserConfigReader getParserConfigReader(String parserName) throws ParserNotFoundException, InvalidParserException {
      // A refresh drops every cached parser and reloads only the requested one; other names are
      // fetched again on their next use.
      if (parserConfigReader == null || parserConfigNeedsRefresh) {
         parserConfigNeedsRefresh = false;
         parserMap.clear();
         parserConfigReader = LogParserManager.parserConfigForName(parserName, configRefreshPeriodInSec);
         parserMap.put(parserName, parserConfigReader);
         logger.debug("Parsing config refreshed");
      } else {
         if (parserMap.containsKey(parserName)) {
            parserConfigReader = parserMap.get(parserName);
         } else {
            parserConfigReader = LogParserManager.parserConfigForName(parserName, configRefreshPeriodInSec);
            parserMap.put(parserName, parserConfigReader);
         }
      }
      // The field also holds the reader returned most recently, and its null state is what forces
      // the first load.
      return parserConfigReader;
   }
}
