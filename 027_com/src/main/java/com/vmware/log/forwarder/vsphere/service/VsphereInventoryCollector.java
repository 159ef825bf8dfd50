/*
 * Builds, once an hour on one background thread, a map from each vCenter id to the set of names
 * and addresses that identify that vCenter and its hosts. It does this only for vCenters with
 * non-empty user tags whose target is this forwarder's proxy id. For each vCenter, it gets or
 * creates a session and activates it, then lists the hosts through VimVsphereConfigurer. It
 * expands every host name, and the vCenter's own hostname, through InetAddressCache. A vCenter
 * whose session or host listing fails is left out. The finished map replaces
 * LogForwarderData.vcHostAliases in one assignment after all vCenters are done. Scheduling state
 * is static, so the two-argument constructor changes timing for every user and must run before
 * startScheduler.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.utils.Utils;
import com.vmware.log.forwarder.vsphere.client.VCSession;
import com.vmware.log.forwarder.vsphere.client.VCSessionFactory;
import com.vmware.log.forwarder.vsphere.dto.Host;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.utils.VsphereMetricsUtils;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects vSphere inventory periodically.
 */
public class VsphereInventoryCollector {

   public static final String SELF_LINK = "/log-forwarder/vsphere/inventory/collector";

   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   /**
    * Static, so a value set through the constructor is read by the next startScheduler call. The
    * first run comes 20 seconds after start by default.
    */
   private static int initialDelayInSecs = 20;

   /**
    * Defaults to 3600 seconds.
    */
   private static int collectionIntervalInSecs = (int) TimeUnit.HOURS.toSeconds(1);

   private static ScheduledExecutorService scheduledExecutorService;

   private static AtomicBoolean schedulerStarted = new AtomicBoolean(Boolean.FALSE);

   public VsphereInventoryCollector() {
   }

   /**
    * Only rewrites the shared static timing. It has no effect on an executor that has already been
    * scheduled.
    */
   public VsphereInventoryCollector(int initialDelayInSecs, int collectionIntervalInSecs) {
      VsphereInventoryCollector.initialDelayInSecs = initialDelayInSecs;
      VsphereInventoryCollector.collectionIntervalInSecs = collectionIntervalInSecs;
   }

   public static void startScheduler() {
      logger.info("Starting " + VsphereInventoryCollector.class.getSimpleName() + "... ");

      scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            runnable -> new Thread(runnable, String.format("%s-thread", VsphereInventoryCollector.class.getSimpleName())));
      // Runs on its own single thread, so inventory runs never overlap each other.
      scheduledExecutorService.scheduleAtFixedRate(VsphereInventoryCollector::collectInventory,
            initialDelayInSecs,
            collectionIntervalInSecs,
            TimeUnit.SECONDS);
      schedulerStarted.set(true);

      logger.info("Started " + VsphereInventoryCollector.class.getSimpleName() + "... ");
   }

   public static void shutdownScheduler() {
      if (scheduledExecutorService != null) {
         scheduledExecutorService.shutdownNow();
      }
   }

   /**
    * Vcenter inventory to be collected for vCenters whose user tags are non empty
    */
   protected static void collectInventory() {
      // collect inventory for vcenters which have user tags

      List<VsphereConfigDto> vcs = getVcsToCollectInventory();
      logger.info(String.format("Collecting inventory for %d vCenters", vcs.size()));

      Map<String, Set<String>> vcenterHostAliases = new HashMap<>();
      for (VsphereConfigDto vc : vcs) {
         // A new configurer is made for each vCenter. The address cache is a shared singleton, so
         // lookups can be reused across vCenters and runs.
         VimVsphereConfigurer configurer = new VimVsphereConfigurer();
         InetAddressCache cache = InetAddressCache.getInstance();

         VCSession vcSession;
         try {
            vcSession = VCSessionFactory.getInstance().getOrCreateSession(vc.id, vc.hostname, vc.username, vc.password);
            // Both session lookup and activation failures skip only this vCenter, after marking
            // its failure metric.
            vcSession.activateInactiveSession();
         } catch (Exception ex) {
            logger.error("Skipping collecting inventory for host: " + vc.hostname, ex);
            VsphereMetricsUtils.markInventoryCollectionFailure(vc.hostname);
            continue;
         }
         // A session that was created but reports a connection error is skipped the same way, so
         // no aliases are recorded for it.
         if (vcSession.getConnectionError() != null) {
            logger.error("Skipping collecting inventory for host: " + vc.hostname + " error: " + vcSession.getConnectionError());
            VsphereMetricsUtils.markInventoryCollectionFailure(vc.hostname);
            continue;
         }
         collectInventoryForVC(vc, configurer, cache, vcenterHostAliases, vcSession);
      }
      // The map is built fresh each run, so a vCenter skipped in this run loses any aliases it had
      // from the previous run.
      LogForwarderData.vcHostAliases = vcenterHostAliases;
   }

   protected static void collectInventoryForVC(VsphereConfigDto vc, VimVsphereConfigurer configurer, InetAddressCache cache,
         Map<String, Set<String>> vcenterHostAliases, VCSession vcSession) {
      final long startTime = System.currentTimeMillis();
      logger.info("Collecting inventory for vCenter " + vc.hostname);
      try {
         String target = LogForwarderConfigProperties.logForwarderArgs.hostName;
         // Hosts are looked up on behalf of this forwarder's hostname. A returned error ends work
         // for this vCenter without adding an entry.
         Output<List<Host>> output = configurer.getHosts(vcSession, target, false);
         if (output.getError() != null) {
            logger.error("Failed to collect inventory for vCenter " + vc.hostname + " error " + output.getError());
            VsphereMetricsUtils.markInventoryCollectionFailure(vc.hostname);
            return;
         }

         // A null or empty host list becomes an empty list, so the vCenter still gets an entry
         // holding just its own names.
         List<Host> hosts = CollectionUtils.isEmpty(output.getOutput()) ? new ArrayList<>() : output.getOutput();

         Set<String> aliases = new HashSet<>();
         for (Host host : hosts) {
            // Each host contributes its name plus every address the cache enumerates for it. For
            // example, hosts h1 and h2, each resolving to one address, yield {h1, a1, h2, a2}.
            Set<String> hostAliases = cache.enumerateAddress(host.host);
            aliases.add(host.host);
            aliases.addAll(hostAliases);
         }

         // Add the vc and its ips to the alias list
         Set<String> vcAliases = cache.enumerateAddress(vc.hostname);
         // The vCenter's own hostname is included next to its enumerated addresses, so events
         // naming either form match this vCenter.
         vcAliases.add(vc.hostname);
         aliases.addAll(vcAliases);

         logger.info("VC " + vc.hostname + " aliases: " + Utils.toJson(aliases));
         vcenterHostAliases.put(vc.id, aliases);
         logger.info("Collect Inventory for vCenter host " + vc.hostname + " ran " + (System.currentTimeMillis() - startTime) + " ms. ");
         VsphereMetricsUtils.markInventoryCollectionSuccess(vc.hostname);
      } catch (Exception ex) {
         // Drops any entry already put for this id, so a vCenter that fails partway contributes no
         // aliases.
         vcenterHostAliases.remove(vc.id);
         logger.error("Failed to collect inventory for vCenter " + vc.hostname, ex);
         VsphereMetricsUtils.markInventoryCollectionFailure(vc.hostname);
      }
   }

   protected static List<VsphereConfigDto> getVcsToCollectInventory() {
      // Get all the vcenters enabled with userTags
      if (LogForwarderData.vsphereConfig != null && !CollectionUtils.isEmpty(LogForwarderData.vsphereConfig.vsphereConfigs)) {
         // Requires non-empty user tags and a non-null target equal to this forwarder's proxy id.
         // With no vSphere config, the result is an empty list.
         return LogForwarderData.vsphereConfig.vsphereConfigs.stream().
               filter(v -> StringUtils.isNotEmpty(v.userTags) && v.target != null && v.target.equals(LogForwarderConfigProperties.logForwarderArgs.proxyId))
               .collect(Collectors.toList());
      }
      return new ArrayList<>();
   }

   /**
    * Returns the static flag, so every instance reports the same started state.
    */
   public AtomicBoolean getIsSchedulerStarted() {
      return schedulerStarted;
   }
}
