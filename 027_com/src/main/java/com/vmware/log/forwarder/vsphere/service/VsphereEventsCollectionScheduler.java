/*
 * Collects vSphere events on a fixed two-minute schedule for every vCenter with events enabled
 * that targets this forwarder's proxy id, and keeps per-vCenter watermarks across runs. Each run
 * reads the persisted watermarks asynchronously and replaces the shared map with them. It then
 * runs one collection task per vCenter on a worker pool, bounded by a ten-minute timeout for the
 * whole batch, and prunes and persists the watermarks. A running flag keeps runs from overlapping,
 * and it is cleared only when the asynchronous chain finishes or fails. startScheduler must run
 * first, because it creates both executors and the shared syslog consumer.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.persistence.v2.LogForwarderPersistenceDto;
import com.vmware.log.forwarder.persistence.v2.LogForwarderPersistenceUtilsV2;
import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.services.SchedulerService;
import com.vmware.log.forwarder.syslog.SyslogConsumer;
import com.vmware.log.forwarder.utils.Utils;
import com.vmware.log.forwarder.vsphere.client.VCSession;
import com.vmware.log.forwarder.vsphere.client.VCSessionFactory;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.dto.VsphereEventsWatermark;
import com.vmware.log.forwarder.vsphere.utils.VsphereMetricsUtils;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsphereEventsCollectionScheduler implements SchedulerService {

   public static final String SELF_LINK = "/log-forwarder/vsphere/events/collector";

   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   /**
    * First run starts 30 seconds after startScheduler.
    */
   private static int INITIAL_DELAY_IN_SECS = 30;

   /**
    * A new run is attempted every 120 seconds, but it is skipped if the previous asynchronous run
    * has not yet cleared isCollectionRunning.
    */
   private static int COLLECTION_INTERVAL_IN_SECS = 2 * 60;

   /**
    * Default timeout for collecting events for all vCenters.
    */
   private static final int DEFAULT_EVENT_COLLECTION_TIMEOUT_IN_MILLIS = (int) TimeUnit.MINUTES.toMillis(10);

   public static final String VSPHERE_EVENTS_WATER_MARK = "vSphereEventsWaterMark";

   private ScheduledExecutorService scheduledExecutorService;

   private ExecutorService eventsExecutorService;

   /**
    * Watermarks keyed by vCenter id. The whole map is replaced with the persisted copy at the
    * start of each run, then updated and pruned before it is saved.
    */
   public static volatile ConcurrentHashMap<String, VsphereEventsWatermark> watermarks = new ConcurrentHashMap<>();

   /**
    * Collectors keyed by vCenter id. They outlive a single run and are reinitialized with fresh
    * config when reused.
    */
   public static volatile ConcurrentHashMap<String, VsphereEventCollector> collectors = new ConcurrentHashMap<>();

   /**
    * Created in startScheduler with an in-memory buffer of 5000 messages over tcp.
    */
   public static volatile SyslogConsumer syslogConsumer = null;

   private static final int VSPHERE_EVENTS_BUFFER_SIZE = 5000;

   private static final String SYSLOG_PROTOCOL = "tcp";

   private static final String VSPHERE_EVENTS_COMPONENT = "VSPHERE_EVENTS";

   private AtomicBoolean schedulerStarted = new AtomicBoolean(Boolean.FALSE);

   /**
    * Set when a run begins. Cleared only through updateCollectionCompletion: on empty config, on a
    * synchronous error, or at the end or failure of the asynchronous fetch chain.
    */
   private AtomicBoolean isCollectionRunning = new AtomicBoolean(false);

   @Override
   public void startScheduler() {
      logger.info("Starting " + VsphereEventsCollectionScheduler.class.getSimpleName() + "... ");

      // Pool size equals the processor count, so at most that many vCenters are collected at the
      // same time. The remaining tasks queue within the same timeout window.
      eventsExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
      // The single scheduling thread only starts a run. The real work continues on the fetch
      // callback and the pool, so overlap is prevented by the flag, not by this executor.
      scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            runnable -> new Thread(runnable, String.format("%s-thread", VsphereEventsCollectionScheduler.class.getSimpleName())));
      scheduledExecutorService.scheduleAtFixedRate(this::collectVcenterEvents,
            INITIAL_DELAY_IN_SECS,
            COLLECTION_INTERVAL_IN_SECS,
            TimeUnit.SECONDS);
      // The consumer's settings come from the VSPHERE_EVENTS entry of the component config map.
      ComponentConfig componentConfig = LogForwarderConfigProperties.componentConfigMap.get(VSPHERE_EVENTS_COMPONENT);
      syslogConsumer = new SyslogConsumer(componentConfig, SYSLOG_PROTOCOL);
      syslogConsumer.initializeInMemoryBuffer(VSPHERE_EVENTS_BUFFER_SIZE);
      syslogConsumer.dequeSyslogMessagesAndSend();
      schedulerStarted.set(Boolean.TRUE);

      logger.info("Started " + VsphereEventsCollectionScheduler.class.getSimpleName() + "... ");
   }

   @Override
   public void shutdownScheduler() {
      if (scheduledExecutorService != null) {
         // shutdownNow interrupts running tasks and drops queued ones. The syslog consumer is not
         // touched here.
         scheduledExecutorService.shutdownNow();
      }
      if (eventsExecutorService != null) {
         eventsExecutorService.shutdownNow();
      }
   }

   public void collectVcenterEvents() {
      // Returning early lets a tick that fires while an earlier run is still in flight do nothing,
      // so each run finishes before the next starts.
      if (isCollectionRunning.get()) {
         // Currently a collection is running, skip the collection
         return;
      }

      isCollectionRunning.set(true);

      try {
         collectEvents();
      } catch (Exception ex) {
         // A synchronous failure must clear the flag here, or every later tick would be skipped.
         updateCollectionCompletion();
         logger.error("Error while collecting vCenter events ", ex);
      }
   }

   /**
    * Returns as soon as the fetch is chained. Success and failure of the fetch are handled in the
    * callbacks, which both clear the running flag.
    */
   private void collectEvents() {
      List<VsphereConfigDto> configs = getEventsEnabledVspheres();
      if (CollectionUtils.isEmpty(configs)) {
         updateCollectionCompletion();
         return;
      }

      logger.info("Collecting events for " + configs.size() + " vcenters");

      // This callback runs only after the persisted configuration arrives. If the fetch fails,
      // control goes to exceptionally instead and the failure metric is recorded.
      LogForwarderPersistenceUtilsV2.fetchLogForwarderConfigurationV2().thenAccept(fetchedConfiguration -> {
         watermarks = getVsphereWatermarks(fetchedConfiguration);
         logger.info("vSphere water marks from cloud " + Utils.toJson(watermarks));
         // Tasks for collecting events
         List<Callable<VsphereConfigDto>> callables = new ArrayList<>();
         // Each task swallows its own collection and session errors so one vCenter cannot fail the
         // batch. getVsphereEventCollector sits outside the try, so its exceptions surface as
         // ExecutionException below.
         configs.forEach(v -> callables.add(() -> {
            VsphereEventCollector eventMonitor = getVsphereEventCollector(v);
            try {
               VCSession vcSession = VCSessionFactory.getInstance().getOrCreateSession(v.id, v.hostname, v.username, v.password);
               eventMonitor.collectEvents(vcSession);
            } catch (Exception e1) {
               logger.error("[" + v.hostname + "] Failed to Monitor VimEvents", e1);
            }
            return v;
         }));

         List<Future<VsphereConfigDto>> futures = new ArrayList<>();
         try {
            // invokeAll blocks until every task finishes or the 10-minute timeout expires. Tasks
            // still running at the timeout are cancelled.
            futures = eventsExecutorService.invokeAll(callables,
                  DEFAULT_EVENT_COLLECTION_TIMEOUT_IN_MILLIS,
                  TimeUnit.MILLISECONDS);
         } catch (Exception ex) {
            updateCollectionCompletion();
            logger.error("Error while collecting vCenter events ", ex);
         }

         // invokeAll returns futures in the same order as callables, which were built in configs
         // order, so index i identifies the vCenter. For example, if the third task was cancelled
         // by the timeout, get throws CancellationException and configs.get(2) has its watermark
         // reset.
         for (int i = 0; i < futures.size(); i++) {
            try {
               futures.get(i).get();
            } catch (InterruptedException | ExecutionException | CancellationException e) {
               VsphereConfigDto vc = configs.get(i);
               logger.error("Timeout while collecting vCenter events for " + vc.hostname, e);
               // Any vCenter whose task failed, was interrupted or timed out gets a fresh default
               // watermark in place of whatever was loaded.
               watermarks.put(vc.id, VsphereEventCollector.createDefaultWatermark(vc.id));
            }
         }

         saveWatermarks();
         updateCollectionCompletion();
         logger.info("Finished Collecting events for " + configs.size() + " vcenters");
         VsphereMetricsUtils.markVsphereEventsCollectionSuccess();
      }).exceptionally((ex) -> {
         logger.error("Error while collecting vCenter events ", ex);
         updateCollectionCompletion();
         VsphereMetricsUtils.markVsphereEventsCollectionFailure();
         return null;
      });
   }

   /**
    * Synchronized because the pool tasks call this concurrently. This ensures each id maps to
    * exactly one collector, even when two tasks for the same id run at once.
    */
   private synchronized VsphereEventCollector getVsphereEventCollector(VsphereConfigDto config) throws Exception {
      VsphereEventCollector collector = collectors.get(config.id);
      if (collector == null) {
         collector = new VsphereEventCollector(config);
         collectors.put(config.id, collector);
         logger.info("Creating new collector for hostname " + config.hostname);
      } else {
         // A reused collector is reinitialized so changed credentials or settings take effect on
         // the next run.
         collector.initialize(config);
         logger.info("Reusing collector for hostname " + config.hostname);
      }
      return collector;
   }

   private void updateCollectionCompletion() {
      isCollectionRunning.set(false);
   }

   /**
    * Returns an empty list when there is no vSphere config. A vCenter qualifies only when events
    * are enabled and its target equals this forwarder's proxy id.
    */
   protected List<VsphereConfigDto> getEventsEnabledVspheres() {
      // Get all events collection enabled vcenters
      if (LogForwarderData.vsphereConfig != null && !CollectionUtils.isEmpty(LogForwarderData.vsphereConfig.vsphereConfigs)) {
         return LogForwarderData.vsphereConfig.vsphereConfigs.stream()
               .filter(v -> v.vsphereEventsEnabled && v.target.equals(LogForwarderConfigProperties.logForwarderArgs.proxyId))
               .collect(Collectors.toList());
      }
      return new ArrayList<>();
   }

   /**
    * A missing DTO, missing config map or missing watermark key all yield an empty map. That makes
    * every collector start without a stored watermark.
    */
   protected ConcurrentHashMap<String, VsphereEventsWatermark> getVsphereWatermarks(LogForwarderPersistenceDto persistenceDto) {
      if (persistenceDto == null || persistenceDto.getConfig() == null || persistenceDto.getConfig().get(VSPHERE_EVENTS_WATER_MARK) == null) {
         return new ConcurrentHashMap<>();
      }
      TypeReference<ConcurrentHashMap<String, VsphereEventsWatermark>> typeRef = new TypeReference<ConcurrentHashMap<String, VsphereEventsWatermark>>() {
      };
      return Utils.fromJson(persistenceDto.getConfig().get(VSPHERE_EVENTS_WATER_MARK), typeRef);
   }

   /**
    * Removing keys while iterating keySet is allowed on ConcurrentHashMap, whose iterators are
    * weakly consistent. Only ids that are no longer known vCenters are dropped before the map is
    * serialized.
    */
   private void saveWatermarks() {
      Map<String, String> config = new HashMap<>();
      // Delete invalid vcs which doesn't exists from watermarks.
      Set<String> existingVcIds = LogForwarderData.getExistingVcIds();
      for (String id: watermarks.keySet()) {
         if (!existingVcIds.contains(id)) {
            watermarks.remove(id);
         }
      }
      config.put(VSPHERE_EVENTS_WATER_MARK, Utils.toJson(watermarks));
      logger.info("Saving vSphere water marks in cloud " + Utils.toJson(watermarks));
      // Persisting is asynchronous, and a failure is only logged. The in-memory watermarks stay as
      // they are either way.
      LogForwarderPersistenceUtilsV2.persistLogForwarderConfigurationV2(config).whenComplete((o1, e) -> {
         if (e != null) {
            logger.error("Error while updating vSphere watermarks", e);
         }
      });
   }

   @Override
   public AtomicBoolean getIsSchedulerStarted() {
      return schedulerStarted;
   }
}
