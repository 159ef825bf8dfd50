/*
 * Receives syslog4j server callbacks and turns each received event into an UnparsedMessage for the
 * ISyslogConsumer, which in this package is the dispatcher. Every event is counted; while
 * ingestion is disabled it is dropped at once, otherwise the message gets a source path, the raw
 * priority and version, and optionally named priority and facility fields. A rejected enqueue is
 * counted as a drop and raises an alert. Exceptions are split into SSL handshake failures, which
 * raise a bad-certificate alert, and others, which are logged and counted. Field objects for the
 * known priority and facility names are built once in a static block and shared by every message.
 */
package com.vmware.loginsight.ingestion.syslog;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.cache.DnsCache;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.ingestion.IIngestionAlertSender;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.ingestion.stats.SyslogStats;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF;
import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;

/**
 * A SyslogServerSessionEventHandlerIF implementation.
 * 
 * 
 * The task of the class is to transform incoming syslogs to the internal structure of {@code
 * UnparsedMessage} and to pass it to the ingestion logic.
 *
 */
public class SyslogEventHandler implements SyslogServerSessionEventHandlerIF {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = CustomLogger.getLogger(SyslogEventHandler.class);

   /**
    * Added to the byte count of RFC 5424 messages in constructLogMessage.
    */
   private static final int MAX_HEADER_LENGTH = 7; // extra bytes counted for RFC 5424 messages

   static final String PRIORITY_FIELD = "priority";
   /**
    * Indexed by syslog severity 0 to 7.
    */
   private static final String PRIORITY_VALUES[] = {"emerg", "alert", "crit", "err", "warning", "notice", "info", "debug"};
   static final MessageField PRIORITY_FIELDS[];
   static final String FACILITY_FIELD = "facility";
   /**
    * Indexed by facility code; codes 12 to 15 keep their numbers as names.
    */
   private static final String FACILITY_VALUES[] = {"kern", "user", "mail", "daemon", "auth", "syslog", "lpr", "news", "uucp", "cron",
                                              "authpriv", "ftp", "12", "13", "14", "15", "local0", "local1", "local2", "local3",
                                              "local4", "local5", "local6", "local7"};
   static final MessageField FACILITY_FIELDS[];

   /**
    * Static, so calls to the alert sender are serialized across all handler instances.
    */
   private static final Object DROPPED_MESSAGE_ALERT_MUTEX = new Object();

   static {
      // These assertions run only when the JVM enables assertions.
      assert PRIORITY_VALUES[0].equals("emerg");
      assert PRIORITY_VALUES[7].equals("debug");
      PRIORITY_FIELDS = new MessageField[PRIORITY_VALUES.length];
      for (int i = 0; i < PRIORITY_VALUES.length; i++) {
         PRIORITY_FIELDS[i] = newMessageField(PRIORITY_FIELD, PRIORITY_VALUES[i]);
      }
      assert FACILITY_VALUES[0].equals("kern");
      assert FACILITY_VALUES[23].equals("local7");
      FACILITY_FIELDS = new MessageField[FACILITY_VALUES.length];
      for (int i = 0; i < FACILITY_VALUES.length; i++) {
         FACILITY_FIELDS[i] = newMessageField(FACILITY_FIELD, FACILITY_VALUES[i]);
      }
   }

   private final ISyslogConsumer syslogConsumer;
   private final DnsCache dnsCache;
   private final boolean resolveSource;
   private final boolean extractPriorityField;
   private final boolean extractFacilityField;
   private final int maxMessageSizeChars;
   private final SyslogStats stats;
   private final IIngestionAlertSender alertSender;
   /**
    * Set by shutdown(); checked only in exception().
    */
   private boolean shuttingDown;
   /**
    * Changed by Syslog's disable and enable methods and read on each event.
    */
   private boolean disableIngestion = false;

   public SyslogEventHandler(ISyslogConsumer syslogConsumer, DnsCache dnsCache, SyslogStats stats,
                             LogImporterConfig importerConfig, int maxMessageSizeChars, IIngestionAlertSender alertSender) {
      this.syslogConsumer = syslogConsumer;
      this.dnsCache = dnsCache;

      this.resolveSource = importerConfig.getSyslogResolveSource();
      this.extractPriorityField = importerConfig.getSyslogExtractPriority();
      this.extractFacilityField = importerConfig.getSyslogExtractFacility();
      this.maxMessageSizeChars = maxMessageSizeChars;
      this.shuttingDown = false;
      this.stats = stats;
      this.alertSender = alertSender;
   }

   @Override
   public void initialize(SyslogServerIF syslogServer) {
   }

   @Override
   public void destroy(SyslogServerIF syslogServer) {
   }

   @Override
   public void exception(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
      if (shuttingDown) {
         return;
      }
      // getHostName may do a reverse DNS lookup, bypassing the DNS cache used for messages;
      // getHostString does not.
      InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
      String source = resolveSource ? inetSocketAddress.getHostName()
            : inetSocketAddress.getHostString();
      // Handshake failures raise an alert but are not counted by stats.exceptionOcurred().
      if (this.isSSLHandshakeException(exception)) {
         this.alertSender.raiseBadSyslogSSLCertificateAlert(source);
         logger.warn("Syslog " + syslogServer.getProtocol() + " disconnect by " + source
               + " from port " + inetSocketAddress.getPort() + " : " + exception.getMessage());
      } else {
         // Socket exceptions are logged as warnings without a stack trace; anything else as an
         // error with the trace.
         if (exception instanceof SocketException) {
            logger.warn("Syslog " + syslogServer.getProtocol() + " exception by " + source
                  + " from port " + inetSocketAddress.getPort() + ", reason: " + exception);
         } else {
            logger.error("Syslog " + syslogServer.getProtocol() + " exception by " + source
                  + " from port " + inetSocketAddress.getPort(), exception);
         }
         this.stats.exceptionOcurred();
      }
   }

   /**
    * Returns true for an SSLHandshakeException, or for a SocketException whose stack contains the
    * handshake frame named below.
    */
   private boolean isSSLHandshakeException(Exception ex) {
      if (ex instanceof SSLHandshakeException) {
         return true;
      }
      if (!(ex instanceof SocketException)) {
         return false;
      }
      /*
       * Some handshake failures arrive as a plain SocketException thrown from
       * sun.security.ssl.SSLSocketImpl.performInitialHandshake(), so the stack trace is inspected for that frame.
       */
      StackTraceElement[] stackTrace = ex.getStackTrace();
      for (int i = 0; i < stackTrace.length; i++) {
         if (stackTrace[i].getClassName().equals("sun.security.ssl.SSLSocketImpl")
               && stackTrace[i].getMethodName().equals("performInitialHandshake")) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void event(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event) {
      assert (socketAddress instanceof InetSocketAddress);

      // One timestamp serves the stats and the alert for this event.
      long now = System.currentTimeMillis();
      stats.received();
      // A disabled handler counts the event as received and dropped without building a message.
      if (disableIngestion) {
         stats.dropped(now, true);
         raiseDroppedMessageAlertIfNecessary(now);
         return;
      }

      // Construct the message and enqueue it for ingestion.
      SyslogMessage message = constructLogMessage(event, (InetSocketAddress) socketAddress);
      if (null != event.getIncomingAddress()) {
         message.message.setIncomingAddress(event.getIncomingAddress());
      }
      if (syslogConsumer.enqueue(message)) {
         // message.bytes is the original text length plus the header allowance, even when the text
         // was truncated.
         stats.ingested(now, message.bytes);
      } else {
         stats.dropped(now, false);
         raiseDroppedMessageAlertIfNecessary(now);
      }
   }

   void raiseDroppedMessageAlertIfNecessary(long now) {
      // The drop count is read before taking the lock and passed to the alert sender.
      long currentDropped = stats.getDropedMessages();
      synchronized (DROPPED_MESSAGE_ALERT_MUTEX) {
         alertSender.raiseDroppedMessageAlert(now, currentDropped);
      }
   }

   /**
    * 
    * @param disableIngestion true when the system cannot take more messages to ingest,and false otherwise
    */
   void setDisableIngestion(boolean disableIngestion) {
      this.disableIngestion = disableIngestion;
   }

   /**
    * Builds the message and also returns its format flag and byte count for the dispatcher.
    */
   private SyslogMessage constructLogMessage(SyslogServerEventIF event, InetSocketAddress socketAddress) {
      // Extract from the event the "top-level" message information.
      UnparsedMessage msg = new UnparsedMessage();
      long now = System.currentTimeMillis();
      // The timestamp is the time of receipt on this host.
      msg.setTimestamp(now);

      // Add the message text, capping it to a maximum size if it is too big.
      assert(event.getOriginalMessage() != null);
      long size = event.getOriginalMessage().length();
      // Longer text is cut to the first maxMessageSizeChars chars: with a limit of 4, "abcdef"
      // becomes "abcd" and the truncation is counted.
      if (size <= maxMessageSizeChars) {
         msg.setText(event.getOriginalMessage());
      } else {
         msg.setText(event.getOriginalMessage().substring(0, maxMessageSizeChars));
         stats.truncated();
      }

      // Add the name of the source the message was received from. Resolve the name to a hostname
      // if this option is enabled.
      String source = socketAddress.getHostString();
      if (resolveSource) {
         String resolved = dnsCache.getHostname(socketAddress);
         if (StringUtils.notEmpty(resolved)) {
            source = resolved;
         }
      }
      if (StringUtils.empty(source)) {
         source = "unknown"; // ingestion pipeline assumes no null values
      }
      msg.addToFields(newMessageField("__li_source_path", source));

      // Add the facility and severity level in priority format.
      if (event.getFacility() >= 0) {
         // Rebuilds the PRI value as facility * 8 + level: facility 4 with level 2 gives 34.
         int origPriority = event.getFacility() << 3;
         origPriority += event.getLevel();
         msg.addToNonIndexedFields(newMessageField("client_syslog_priority", Integer.toString(origPriority)));
      }

      // Add the syslog version attribute.
      int version = ((SyslogServerEvent) event).getVersion();
      if (version >= 0) {
         msg.addToNonIndexedFields(newMessageField("client_syslog_version", Integer.toString(version)));
      }

      // Add the priority field if necessary.
      if (extractPriorityField && event.getLevel() >= 0) {
         // Levels outside 0 to 7 are stored as their number instead of a name.
         if (event.getLevel() < PRIORITY_FIELDS.length) {
            msg.addToFields(PRIORITY_FIELDS[event.getLevel()]);
         } else {
            msg.addToFields(newMessageField(PRIORITY_FIELD, Integer.toString(event.getLevel())));
         }
      }

      // Add the facility field if necessary.
      if (extractFacilityField && event.getFacility() >= 0) {
         if (event.getFacility() < FACILITY_FIELDS.length) {
            msg.addToFields(FACILITY_FIELDS[event.getFacility()]);
         } else {
            msg.addToFields(newMessageField(FACILITY_FIELD, Integer.toString(event.getFacility())));
         }
      }

      // Uses the length before truncation; a 200-char RFC 5424 message counts 207.
      long bytes = size;
      if (((SyslogServerEvent) event).isRfc5424()) {
         bytes += MAX_HEADER_LENGTH;
      }
      return new SyslogMessage(msg, ((SyslogServerEvent) event).isRfc5424(), bytes);
   }

   @Override
   public Object sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress) {
      InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
      final String source = resolveSource ? inetSocketAddress.getHostName()
            : inetSocketAddress.getHostString();
      logger.debug("Syslog " + syslogServer.getProtocol() + " session opened by " + source
            + " from port " + inetSocketAddress.getPort());
      stats.tcpSessionOpened();
      // The socket address becomes the session object; sessionClosed treats a null session as a
      // session that failed to open.
      return socketAddress;
   }

   @Override
   public void sessionClosed(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout) {
      if (session == null) {
         // We failed to open the session.
         return;
      }
      InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
      String source = resolveSource ? inetSocketAddress.getHostName()
            : inetSocketAddress.getHostString();
      logger.debug("Syslog " + syslogServer.getProtocol() + " session closed by " + source
            + " from port " + inetSocketAddress.getPort());
   }

   public void shutdown() {
      // Only silences exception(); events are still handled after this.
      shuttingDown = true;
   }

   private static MessageField newMessageField(String name, String content) {
      // Every field built here gets start position -1.
      return new MessageField().setName(name).setContent(content).setStartPosition(-1);
   }
}
