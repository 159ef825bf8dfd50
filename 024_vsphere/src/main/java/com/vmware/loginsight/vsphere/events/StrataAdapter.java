/*
 * Singleton that sends messages straight to a Strata API endpoint and then flushes the index. Each
 * indexMessagesAndFlush call creates a new StrataApiClient in the shared client field, sends the
 * list in batches of 100 under "syslog-live", calls flushIndex, and disconnects in finally.
 * Because the methods are synchronized, concurrent callers cannot replace the client in the middle
 * of a call.
 */
package com.vmware.loginsight.vsphere.events;

import com.vmware.loginsight.api.StrataApiClient;
import com.vmware.loginsight.api.StrataService;
import com.vmware.vapi.bindings.exception.InternalServerError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class StrataAdapter {
   private final static Logger logger = VimEventMonitor.logger;

   private final int MAX_MESSAGE_LIST_SIZE = 100;

   private String             host               = "localhost";
   private int                port               = 9240;

   /**
    * Creates a new SimpleDateFormat on each call because that class is not thread-safe; the output
    * uses the JVM default time zone, so 0 in UTC gives "1970-01-01 00:00:00.000".
    */
   public static String toFormattedDate(long milliseconds) {
      Date date = new Date(milliseconds);
      DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      return formatter.format(date);
   }

   private static StrataAdapter instance = null;

   /**
    * Only the first call's host and port are used; later calls return the same instance whatever
    * they pass.
    */
   synchronized public static StrataAdapter getInstance(String host, int port, Logger logger) {
      if (instance == null) {
         instance = new StrataAdapter(host, port, logger);
      }
      return instance;
   }

   private StrataAdapter(String host, int port, Logger logger) {
      this.host = host;
      this.port = port;
   }

   private StrataApiClient client          = null;

   private void connect() {
      client = new StrataApiClient(host, port);
   }

   private void disconnect() {
      if (client != null) {
         client.disconnect();
      }
   }

   private void indexMessages(List<StrataService.StrataMessage> messages, String hostname) {
      logger.info("[" + hostname + "] Sending " + messages.size() +
            " messages with time period " + toFormattedDate(messages.get(0).getMessageTimestamp()) +
            " " + toFormattedDate(messages.get(messages.size() - 1).getMessageTimestamp()) +
            " to be indexed.");

      // Same windowing as the importer path: 230 messages go out as 100, 100 and 30, after a log
      // line that requires a non-empty list.
      for (int i = 0; i < messages.size(); i+=MAX_MESSAGE_LIST_SIZE) {
         int end = Math.min(i + MAX_MESSAGE_LIST_SIZE, messages.size());
         client.api.indexMessages(messages.subList(i,end), "syslog-live");
      }
      logger.info("[" + hostname + "] All " + messages.size() + " messages have been indexed successfully.");
   }

   private void flushIndex() {
      client.api.flushIndex(0L);
   }

   synchronized public void indexMessagesAndFlush(List<StrataService.StrataMessage> messages, String hostname) throws InternalServerError{
      connect();
      try {
         indexMessages(messages, hostname);
         flushIndex();
      } catch (InternalServerError e) {
         logger.error("[" + hostname + "] failed to ingest fetched events to Log Insight", e);
         throw e;
      } finally {
         // Runs on both success and failure so each call's connection is closed; the client field
         // still refers to the closed client afterwards.
         disconnect();
      }
   }
}
