/*
 * Runs syslog ingestion as one pipeline. startListening sizes a memory-bounded pending queue from
 * the heap, starts one SyslogDispatcher, and builds four SyslogIngestionServer instances ("tcp",
 * "sslTcp", "sslTcp2", "udp") that share that dispatcher, one DNS cache, the stats and the alert
 * sender. stopListening shuts the servers down before stopping the dispatcher. A certificate
 * listener rebuilds only the two SSL servers and carries over the current ingestion-disabled flag.
 * disableIngestion and enableIngestion reach into the servers' handlers, so they need
 * startListening to have run first.
 */
package com.vmware.loginsight.ingestion.syslog;

import com.vmware.loginsight.commons.cache.DnsCache;
import com.vmware.loginsight.commons.ssl.ISslCertificateChangedListener;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.ingestion.IIngestionAlertSender;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.vmware.loginsight.ingestion.stats.SyslogStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.RepositoryAccessUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServer;

/**
 * A container, which packages together different {@link SyslogIngestionServer servers} listening on different ports and
 * being able to receive different flavors of incoming syslog messages and the logic that handles any received
 * messages.
 *
 */
public class Syslog {
   private static Logger logger = CustomLogger.getLogger(Syslog.class);

   /**
    * Lower bound on the pending queue capacity, which the dispatcher counts in the estimated sizes
    * its queue computes: 20 MiB.
    */
   private static final int MIN_PENDING_QUEUE_CAPACITY = 20 * 1024 * 1024;
   /**
    * Static, so the flag is shared by every Syslog instance: once any instance has started,
    * startListening on another returns without building servers.
    */
   private static AtomicBoolean serversStarted = new AtomicBoolean(false);
   private final ILogMessagesImporter importer;
   private final IIngestionAlertSender alertSender;
   private boolean shuttingDown = false;
   /**
    * Kept here so that restartSslServers can give rebuilt SSL handlers the same setting the old
    * ones had.
    */
   private volatile boolean ingestionDisabled = false;

   private SyslogDispatcher dispatcher;
   private SyslogIngestionServer tcpServer;
   private SyslogIngestionServer tcpSslServer;
   private SyslogIngestionServer tcpSslServer2;
   private SyslogIngestionServer udpServer;

   private LogImporterConfig importerConfig;
   private SyslogStats stats;
   private DnsCache dnsCache;
   private RepositoryConfig repoConfig;

   public Syslog(ILogMessagesImporter importer, IIngestionAlertSender alertSender) {
      this.importer = importer;
      this.alertSender = alertSender;
      // Registered at construction, before any server exists; restartSslServers ignores the
      // callback until startListening has finished.
      SslCertificateManager.getInstance().registerListener(new ISslCertificateChangedListener() {
         @Override public void onSslCertificateChanged() throws Exception {
            logger.info("onSslCertificateChanged() restarting the SSL servers");
            restartSslServers();
         }
      });
   }

   public synchronized void startListening(LogImporterConfig importerConfig) {
      // Stored even when the servers are already running, so a later SSL rebuild uses the newest
      // config.
      this.importerConfig = importerConfig;
      if (serversStarted.get()) {
         return;
      }
      
      /* Compute the queue size based on the heap size configured. */
      long queueCapacity = this.importerConfig.getSyslogPendingQueueHeapPercentage() * Runtime.getRuntime().maxMemory() / 100;
      // Rounds down to whole MiB: 10 percent of a 4294967296-byte heap gives 429496729, which
      // becomes 409 MiB, 428867584.
      queueCapacity = queueCapacity / (1024 * 1024) * (1024 * 1024);
      // A small heap or percentage still gets at least the 20 MiB floor.
      queueCapacity = Math.max(MIN_PENDING_QUEUE_CAPACITY, queueCapacity);
      // Caps the value so the int cast below cannot overflow.
      queueCapacity = Math.min(Integer.MAX_VALUE, queueCapacity);
      logger.info("Configured syslog pending queue capacity to be " + queueCapacity );

      stats = SyslogStats.getInstance();
      dnsCache = new DnsCache(this.importerConfig.getDnsCacheEntries(), this.importerConfig.getDnsCacheExpire());
      dispatcher = new SyslogDispatcher((int)queueCapacity, this.importerConfig.getSyslogShouldBlock(), 
            importer, this.importerConfig.getSyslogDispatchBatchWaitTimeMillis(), this.importerConfig.getSyslogFailedDispatchBackoffTimeMillis());
      // Started before any server, so its thread is already draining the queue when messages
      // arrive.
      dispatcher.start();
      repoConfig = RepositoryAccessUtils.getRepositoryConfig();
      
      tcpServer = new SyslogIngestionServer("tcp", dispatcher, dnsCache, stats, this.importerConfig, repoConfig, alertSender);
      // This cast requires that the "tcp" server wraps a TCPNetSyslogServer.
      stats.setTcpSyslogServer((TCPNetSyslogServer) tcpServer.syslogServer);
      
      // Done through the same helper restartSslServers uses, so both paths build identical SSL
      // servers.
      createSslServers();
      
      udpServer = new SyslogIngestionServer("udp", dispatcher, dnsCache, stats, this.importerConfig, repoConfig, alertSender);
      tcpServer.start();
      tcpSslServer.start();
      tcpSslServer2.start();
      udpServer.start();
      
      // Set only after all four servers have started; an exception earlier leaves it false.
      serversStarted.set(true);
   }

   /**
    * Reads dispatcher, dnsCache, stats and repoConfig, which only startListening assigns.
    */
   private synchronized void createSslServers() {
      tcpSslServer = new SyslogIngestionServer("sslTcp", dispatcher, dnsCache, stats, importerConfig, repoConfig, alertSender);
      tcpSslServer2 = new SyslogIngestionServer("sslTcp2", dispatcher, dnsCache, stats, importerConfig, repoConfig, alertSender);
   }

   public synchronized void stopListening() throws IOException{
      // The first call sets shuttingDown for good, so repeated calls return at once.
      if (shuttingDown) {
         return;
      }
      logger.info("Stopping syslog servers.");
      shuttingDown = true;
      
      // Servers are stopped before the dispatcher so no new messages are enqueued while its thread
      // is ending.
      if (serversStarted.get()) {
         tcpServer.shutdown();
         tcpSslServer.shutdown();
         tcpSslServer2.shutdown();
         udpServer.shutdown();
         dispatcher.stop();
      }
      serversStarted.set(false);
      logger.info("Stopped syslog servers.");
   }

   /**
    * Dereferences all four servers, so it must not be called before startListening.
    */
   public void disableIngestion() {
      logger.info("Syslog ingestion is disabled");
      ingestionDisabled = true;
      tcpServer.eventHandler.setDisableIngestion(true);
      tcpSslServer.eventHandler.setDisableIngestion(true);
      tcpSslServer2.eventHandler.setDisableIngestion(true);
      udpServer.eventHandler.setDisableIngestion(true);
   }

   public void enableIngestion() {
      logger.info("Syslog ingestion is enabled");
      ingestionDisabled = false;
      tcpServer.eventHandler.setDisableIngestion(false);
      tcpSslServer.eventHandler.setDisableIngestion(false);
      tcpSslServer2.eventHandler.setDisableIngestion(false);
      udpServer.eventHandler.setDisableIngestion(false);
   }

   /**
    * Only the two SSL servers are replaced; the plain TCP and UDP servers and the dispatcher keep
    * running. The stored flag is applied before start so a certificate change does not re-enable
    * ingestion.
    */
   private synchronized void restartSslServers() {
      if (!serversStarted.get()) {
         logger.info("No need to restart SSL servers since they have not been created yet");
         return;
      }
      tcpSslServer.shutdown();
      tcpSslServer2.shutdown();
      createSslServers();
      tcpSslServer.eventHandler.setDisableIngestion(ingestionDisabled);
      tcpSslServer2.eventHandler.setDisableIngestion(ingestionDisabled);
      tcpSslServer.start();
      tcpSslServer2.start();      
   }
}
