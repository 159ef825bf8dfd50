/*
 * Keeps this proxy's vSphere log-forwarder configuration in the shared LogForwarderData, taking it
 * either from an HTTP POST body or from a periodic GET through the Lemans gateway run on one
 * scheduled thread. Both paths take the class lock, replace the whole config, keep only entries
 * targeted at this proxy and rebuild the per-VC tag map. Then, outside the lock, they drop event
 * collectors of removed VCs, refresh VC sessions and start an inventory collection. GET requests
 * return the current shared config as JSON.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.vmware.lemans.client.gateway.GatewayClient;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;
import com.vmware.lemans.client.gateway.LemansClient;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.lemansclient.LemansClientState;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.log.forwarder.utils.Utils;
import com.vmware.log.forwarder.vsphere.client.VCSessionFactory;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.dto.VsphereLogForwarderConfig;
import com.vmware.log.forwarder.vsphere.utils.TagUtils;

import io.vertx.ext.web.RoutingContext;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsphereConfigService implements BaseService {
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   public static final String SELF_LINK = "/log-forwarder/vsphere-config-service";

   private static final String CONFIG_SERVICE_URI = "/lint/vsphere/log-forwarder/config";
   /**
    * 3600 seconds, so one fetch per hour unless the two-argument constructor changes it before the
    * scheduler starts.
    */
   private static final long DEFAULT_VSPHERE_CONFIG_UPDATE_INTERVAL_SECONDS = 3600;
   private static final String LEMANS_SELECTOR_NAME = "/vsphere-config";

   private static ScheduledExecutorService  scheduledExecutorService;
   /**
    * Static, so every instance and the scheduler share one interval; it is read only when
    * startScheduler runs.
    */
   private static long                      configUpdateIntervalInSecs = DEFAULT_VSPHERE_CONFIG_UPDATE_INTERVAL_SECONDS;
   private static long                      initialDelayInSecs = 10;
   private static AtomicBoolean             schedulerStarted = new AtomicBoolean(Boolean.FALSE);

   public VsphereConfigService() {
   }

   /**
    * Overwrites the shared static delay and interval; it changes the schedule only if called
    * before startScheduler, because scheduleAtFixedRate takes the values at that call.
    */
   public VsphereConfigService(long initialDelayInSecs, long configUpdateIntervalInSecs) {
      this.initialDelayInSecs = initialDelayInSecs;
      this.configUpdateIntervalInSecs = configUpdateIntervalInSecs;
   }

   public static void startScheduler() {
      logger.info("Starting VsphereConfigService... ");
      // A single named thread runs every fetch, so a fetch still waiting on its latch delays the
      // next run instead of overlapping it.
      scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable,
                  String.format("%s-thread", VsphereConfigService.class.getSimpleName())));

      scheduledExecutorService.scheduleAtFixedRate(VsphereConfigService::getVsphereConfig,
            initialDelayInSecs,
            configUpdateIntervalInSecs, TimeUnit.SECONDS);
      // Set only after scheduling has succeeded, so the flag reports true only when fetches are
      // actually planned.
      schedulerStarted.set(Boolean.TRUE);
      logger.info("Started VsphereConfigService... ");
   }

   public static void shutdownScheduler() {
      if (scheduledExecutorService != null) {
         // shutdownNow interrupts a fetch blocked on its latch; the resulting InterruptedException
         // is logged by that fetch's outer catch.
         scheduledExecutorService.shutdownNow();
      }
   }

   @Override
   public void handlePost(CompletableFuture future, RoutingContext routingContext) {
      processPost(future, routingContext);
   }

   private void processPost(CompletableFuture future, RoutingContext routingContext) {
      synchronized (VsphereConfigService.class) {
         // The parsed body must be stored before getConfigsForProxy runs, because that method
         // filters the shared field rather than a parameter.
         LogForwarderData.vsphereConfig = Utils.fromJson(routingContext.getBodyAsString(), VsphereLogForwarderConfig.class);

         LogForwarderData.vsphereConfig.vsphereConfigs = getConfigsForProxy();
         logger.info("Received update for vSphere Configurations.");
         populateVcTagsMap(LogForwarderData.vsphereConfig);
      }

      // The response is set before cleanup and inventory collection start, so the caller does not
      // wait for them.
      RequestUtils.setResponse(future);
      cleanDeletedVCsData();
      VsphereInventoryCollector.collectInventory();
   }

   @Override
   public void handleGet(CompletableFuture future, RoutingContext routingContext) {
      processGet(future, routingContext);
   }

   private void processGet(CompletableFuture future, RoutingContext routingContext) {
      // Returns whatever config is currently shared, as JSON with no extra headers.
      RequestUtils.setResponse(future, LogForwarderData.vsphereConfig,
            ContentType.APPLICATION_JSON.toString(), new HashMap<>());
   }

   public static void getVsphereConfig() {
      getVsphereConfigUsingLemansClient();
   }

   private static void getVsphereConfigUsingLemansClient() {

      try {
         logger.info("Fetching vSphere Configurations from SAAS..");
         // The gateway client is picked from the shared client map by this forwarder's access key.
         LemansClient lemansClient = LemansClientState.accessKeyVsLemansClient.get(LogForwarderUtils.getLemansClientAccessKey());
         GatewayClient gatewayClient = lemansClient.getGatewayClient();
         // The request path is the selector followed by the service path:
         // "/vsphere-config/lint/vsphere/log-forwarder/config".
         GatewayRequest gatewayRequest = GatewayRequest.createRequest(GatewayOperation.Action.GET, URI.create(LEMANS_SELECTOR_NAME + CONFIG_SERVICE_URI));

         // The latch holds the scheduler thread until the asynchronous reply has been handled, so
         // consecutive fetches cannot apply configs at the same time.
         CountDownLatch latch = new CountDownLatch(1);
         gatewayClient.sendRequest(gatewayRequest).whenComplete((resp, ex) -> {
            try {
               if (ex != null) {
                  logger.error("Error while fetching vSphere configurations", ex);
               } else {
                  synchronized (VsphereConfigService.class) {
                     // Same order as processPost: store the reply first, then filter, since
                     // getConfigsForProxy reads the shared field.
                     LogForwarderData.vsphereConfig = resp.getBody(VsphereLogForwarderConfig.class);
                     LogForwarderData.vsphereConfig.vsphereConfigs = getConfigsForProxy();
                     logger.info("Fetched vSphere Configurations.");

                     populateVcTagsMap(LogForwarderData.vsphereConfig);
                  }

                  cleanDeletedVCsData();
                  VsphereInventoryCollector.collectInventory();
               }
            } catch (Exception ex1) {
               logger.error("Error while fetching vSphere configurations", ex1);
            } finally {
               // Counting down in finally releases the waiting thread even when parsing, cleanup
               // or inventory collection throws.
               latch.countDown();
            }
         });
         // After 65 seconds the method returns anyway; a reply arriving later is still applied
         // when its callback runs.
         latch.await(65, TimeUnit.SECONDS);

      } catch (Exception e) {
         logger.error("Error while fetching vSphere configurations", e);
      }
   }

   private static List<VsphereConfigDto> getConfigsForProxy() {
      // Keeps entries whose target equals this proxy's id and drops null targets; e.g. targets p1,
      // null, p2 with proxyId p1 leave only the first entry.
      return LogForwarderData.vsphereConfig.vsphereConfigs.stream()
            .filter(v -> v.target != null && v.target.equals(LogForwarderConfigProperties.logForwarderArgs.proxyId))
            .collect(Collectors.toList());
   }

   private static void populateVcTagsMap(VsphereLogForwarderConfig vsphereConfig) {
      // A null or empty config leaves the previous tag map in place.
      if ((vsphereConfig == null) || CollectionUtils.isEmpty(vsphereConfig.vsphereConfigs)) return;
      Map<String, Map<String, String>> vcTagsMap = new HashMap<>();
      for (VsphereConfigDto vc : vsphereConfig.vsphereConfigs) {
         // For duplicate VC ids the later entry's tags replace the earlier ones.
         vcTagsMap.put(vc.id, TagUtils.commaSeparatedToMap(vc.userTags));
      }
      // The map is filled completely before this single assignment, so readers see either the old
      // map or the new one, never a partial one.
      LogForwarderData.vcTagsMap = vcTagsMap;
   }

   public static void cleanDeletedVCsData() {
      // Ids of the VCs present in the config just applied.
      Set<String> newVcIds = LogForwarderData.getExistingVcIds();

      if (MapUtils.isNotEmpty(VsphereEventsCollectionScheduler.collectors)) {
         for (String key : VsphereEventsCollectionScheduler.collectors.keySet()) {
            if (!newVcIds.contains(key)) {
               // Stops tracking event collectors for VCs no longer in the config.
               VsphereEventsCollectionScheduler.collectors.remove(key);
            }
         }
      }

      // Passes the whole current config so VC sessions are brought in line with it.
      VCSessionFactory.getInstance().updateSessions(LogForwarderData.vsphereConfig);
   }

   public static AtomicBoolean getIsSchedulerStarted() {
      // Returns the shared flag object itself, not a snapshot of its value.
      return schedulerStarted;
   }

}
