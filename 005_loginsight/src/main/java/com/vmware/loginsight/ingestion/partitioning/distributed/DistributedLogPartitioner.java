/*
 * Answers log partition status queries by combining the reports of every configured ingestion
 * daemon. configure must run before any query, because the daemon list is read from the stored
 * DistributedConfig. getLogPartitionStatus builds one client per daemon. With none it returns an
 * empty response, and with exactly one it asks the local bucket manager directly. Otherwise it
 * fans the request out on a bounded thread pool and merges the answers in a
 * LogPartitionStatusAggregator, which sums partition sizes and keeps the smallest oldest-log time.
 */
package com.vmware.loginsight.ingestion.partitioning.distributed;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.ingestion.IngestionServer;
import com.vmware.loginsight.ingestion.importer.LogImporterClientFactory;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.LogPartitionStatusRequest;
import com.vmware.loginsight.ingestion.importer.LogPartitionStatusResponse;
import com.vmware.loginsight.ingestion.importer.distributed.AbstractSearchResponseAggregator;
import com.vmware.loginsight.ingestion.importer.distributed.WorkersResponseCollector;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

//@formatter:off
/**
 * This collects the log partition info from all ingest nodes for the given partition id.
 *
 * at getOldestLogTime we need to:  Just pick the smallest value
 * at getPartitionSize we need to:  Add all partition sizes together
 */
//@formatter:on
public class DistributedLogPartitioner implements Configurable {
   private final static Logger logger = CustomLogger.getLogger(DistributedLogPartitioner.class);

   /**
    * The pool keeps 8 core threads and grows to 16. It hands tasks over through a SynchronousQueue
    * with no buffering, so a task submitted while all 16 threads are busy is rejected by the
    * executor's default policy rather than queued. Idle threads above the core count end after 60
    * seconds.
    */
   private final static int EXECUTOR_CORE_POOL_SIZE = 8;
   /**
    * Each per-node client is built with an 8 second timeout, while the whole collection of node
    * answers gets 16 seconds.
    */
   private final static int DEFAULT_RPC_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(8);
   private final static int LOG_PARTITION_STATUS_COLLECTION_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(16);

   private final ConfigurationHolder configurationHolder = new ConfigurationHolder();
   private final ThreadPoolExecutor executor;
   private final LogImporterClientFactory workerFactory;
   private final IngestionServer ingestionServer;

   /**
    * Volatile so that a configuration swapped in by configure is seen by query threads. It stays
    * null until the first successful configure.
    */
   private volatile DistributedConfig distributedConfig;
   
   /**
    * Merges per-node replies into one running response: sizes add up and the oldest log time is
    * the minimum. For example, a reply of size 100 with time 5000 and one of size 250 with time
    * 3000 give size 350 and time 3000.
    */
   private static class LogPartitionStatusAggregator extends
         AbstractSearchResponseAggregator<LogImporterService.Iface, LogPartitionStatusRequest, LogPartitionStatusResponse> {

      private final LogPartitionStatusResponse result;

      protected LogPartitionStatusAggregator(LogPartitionStatusRequest request) {
         super(request);
         // Starts from size 0 and time Long.MAX_VALUE so that the first aggregated reply sets the
         // minimum.
         this.result = new LogPartitionStatusResponse(request.getPartitionId(), 0, Long.MAX_VALUE);
      }

      @Override
      public LogPartitionStatusResponse getNodeResponse(String worker, LogImporterService.Iface stub)
            throws TException {
         // Each node gets a fresh request that carries only the partition id with the local-only
         // flag set, not the caller's request object.
         return stub.getLogPartitionStatus(new LogPartitionStatusRequest(request.getPartitionId()).setLocalOnly(true));
      }

      @Override
      public void aggregateNodeResponse(String worker, LogPartitionStatusResponse response) {
         result.setPartitionSize(result.getPartitionSize() + response.getPartitionSize());
         result.setOldestLogTime(Math.min(result.getOldestLogTime(), response.getOldestLogTime()));
      }

      @Override
      public LogPartitionStatusResponse getAllSuccessResponse() {
         return result;
      }
   }

   /**
    * Only DistributedConfig is registered as a section of interest. The executor and client
    * factory are created once and live as long as this object.
    */
   public DistributedLogPartitioner(IngestionServer ingestionServer) {
      this.configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
      this.workerFactory = new LogImporterClientFactory();
      this.executor = new ThreadPoolExecutor(EXECUTOR_CORE_POOL_SIZE, EXECUTOR_CORE_POOL_SIZE * 2, 60,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("DistributedLogPartitioner"));
      this.ingestionServer = ingestionServer;
   }

   @Override
   public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
      // The holder is configured first. If DistributedConfig is missing, an exception is thrown
      // and the previously stored config stays in use.
      configurationHolder.configure(configs);
      DistributedConfig dc = ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
      if (dc == null) {
        throw new ConfigurationException("Unable to retrieve distributed configuration.");
      }
      distributedConfig = dc;
   }

   /**
    * Re-runs configure whatever dryRun says, and returns false whenever it does not throw.
    */
   public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
      configure(configs);
      return false;
   }

   public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
      return configurationHolder.sectionsInterestedIn();
   }

   public LogPartitionStatusResponse getLogPartitionStatus(LogPartitionStatusRequest request)
         throws IOException, NoSuchFieldException {
      // The number of usable clients decides the path: zero gives an empty default response, one
      // is answered from the local bucket manager without any RPC, and more are queried in
      // parallel.
      Map<String, LogImporterService.Iface> workers = getWorkerStubs(DEFAULT_RPC_TIMEOUT_MILLIS);
      if (workers.isEmpty()) {
         return new LogPartitionStatusResponse();
      } else if (workers.size() == 1) {
         return this.ingestionServer.getBucketManager().getLogPartitionStatus(request.getPartitionId());
      } else {
         LogPartitionStatusAggregator aggregator = new LogPartitionStatusAggregator(request);
         WorkersResponseCollector<LogImporterService.Iface, LogPartitionStatusRequest, LogPartitionStatusResponse> workersCollector =
               new WorkersResponseCollector<>(executor, workers, aggregator);
         // start launches the per-node calls on the executor, and collectResults waits up to 16
         // seconds for them before the merged result is read.
         workersCollector.start();
         workersCollector.collectResults(LOG_PARTITION_STATUS_COLLECTION_TIMEOUT_MILLIS);
         LogPartitionStatusResponse result = aggregator.getAllSuccessResponse();
         // If Long.MAX_VALUE is still here, no aggregated reply lowered it, so 0 is reported
         // instead of the sentinel.
         if (result.getOldestLogTime() == Long.MAX_VALUE) {
            result.setOldestLogTime(0);
         }
         return aggregator.getAllSuccessResponse();
      }
   }

   /**
    * Daemons without a host get the local client and null clients are skipped. Entries whose
    * toString values match share one map key, and the later one wins.
    */
   private Map<String, LogImporterService.Iface> getWorkerStubs(int timeout) {
      List<DaemonInfo> nodes = distributedConfig.getDaemons();
      Map<String, LogImporterService.Iface> workers = new HashMap<>(nodes.size());
      for (DaemonInfo node : nodes) {
         LogImporterService.Iface worker =
               node.getHost() != null ? workerFactory.getClient(new StrataNodeInfo(node.getHost(), node.getPort()),
                     timeout) : workerFactory.getLocalClient(timeout);
         if (worker != null) {
            workers.put(node.toString(), worker);
         }
      }
      return workers;
   }
}
