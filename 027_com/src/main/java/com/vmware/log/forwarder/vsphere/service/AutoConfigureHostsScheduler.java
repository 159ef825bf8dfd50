/*
 * Periodically pushes syslog configuration to the hosts behind each configured vSphere server that
 * this forwarder owns. startScheduler creates one named thread that runs configureEsxiHosts after
 * an initial delay and then at a fixed rate. getVcsToConfigure picks entries from the shared
 * LogForwarderData configuration, each entry gets a session from VCSessionFactory, and
 * configureEsxiHost builds a request and sends it through VimVsphereConfigurer. Every outcome is
 * logged and recorded as a success or failure metric per hostname. The delay and interval are
 * static, so all instances share them.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.services.SchedulerService;
import com.vmware.log.forwarder.vsphere.client.VCSession;
import com.vmware.log.forwarder.vsphere.client.VCSessionFactory;
import com.vmware.log.forwarder.vsphere.dto.ConfigureVsphereHostsReq;
import com.vmware.log.forwarder.vsphere.dto.ConfigureVsphereHostsResp;
import com.vmware.log.forwarder.vsphere.dto.SyslogTarget;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.enums.SyslogProtocol;
import com.vmware.log.forwarder.vsphere.utils.VsphereMetricsUtils;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoConfigureHostsScheduler implements SchedulerService {
   public static final String SELF_LINK = "/log-forwarder/vsphere/hosts/auto-configure";
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
   private static ScheduledExecutorService scheduledExecutorService;
   private static int initialDelayInSecs = 30;
   /**
    * Defaults to 30 minutes (1800 seconds), set in the static block. The two-argument constructor
    * overwrites it for every instance.
    */
   private static int configureIntervalInSecs;
   private AtomicBoolean schedulerStarted;

   public AutoConfigureHostsScheduler() {
      this.schedulerStarted = new AtomicBoolean(Boolean.FALSE);
   }

   /**
    * Sets the shared static timing fields, so the values also apply to any other instance that
    * starts later.
    */
   public AutoConfigureHostsScheduler(int initialDelayInSecs, int periodInSecs) {
      this.schedulerStarted = new AtomicBoolean(Boolean.FALSE);
      AutoConfigureHostsScheduler.initialDelayInSecs = initialDelayInSecs;
      configureIntervalInSecs = periodInSecs;
   }

   public void startScheduler() {
      logger.info("Starting AutoConfigureHostsScheduler... ");
      // A single thread means runs never overlap. A run that takes longer than the interval delays
      // the next run instead of running beside it.
      scheduledExecutorService = Executors.newSingleThreadScheduledExecutor((runnable) -> {
         return new Thread(runnable, String.format("%s-thread", AutoConfigureHostsScheduler.class.getSimpleName()));
      });
      // If an exception escapes configureEsxiHosts, the executor suppresses all later runs, so
      // session and configure failures are caught for each vCenter.
      scheduledExecutorService.scheduleAtFixedRate(this::configureEsxiHosts, (long)initialDelayInSecs, (long)configureIntervalInSecs, TimeUnit.SECONDS);
      // Set only after scheduling succeeds, so getIsSchedulerStarted reports true once the task is
      // queued.
      this.schedulerStarted.set(Boolean.TRUE);
      logger.info("Started AutoConfigureHostsScheduler... ");
   }

   public void shutdownScheduler() {
      if (scheduledExecutorService != null) {
         // shutdownNow interrupts a run in progress and drops pending runs. Calling this before
         // startScheduler does nothing.
         scheduledExecutorService.shutdownNow();
      }

   }

   protected void configureEsxiHosts() {
      List<VsphereConfigDto> vcs = this.getVcsToConfigure();
      logger.info(String.format("Auto configuring %d vCenters", vcs.size()));
      Iterator<VsphereConfigDto> iterator = vcs.iterator();

      while(iterator.hasNext()) {
         VsphereConfigDto vc = iterator.next();
         VimVsphereConfigurer configurer = new VimVsphereConfigurer();
         VCSession vcSession;
         try {
            // Reuses or creates a session keyed by the config id. A thrown failure records a
            // failure metric and moves on to the next entry.
            vcSession = VCSessionFactory.getInstance().getOrCreateSession(vc.id, vc.hostname, vc.username, vc.password);
            vcSession.activateInactiveSession();
         } catch (Exception ex) {
            logger.error("Skipping Configuring ESXi hosts for " + vc.hostname, ex);
            VsphereMetricsUtils.markESXIHostsAutoConfigureFailure(vc.hostname);
            continue;
         }
         // A session can come back without throwing yet carry a connection error. That also counts
         // as a failure and skips configuration.
         if (vcSession.getConnectionError() != null) {
            logger.error("Skipping Configuring ESXi hosts for " + vc.hostname + " error: " + vcSession.getConnectionError());
            VsphereMetricsUtils.markESXIHostsAutoConfigureFailure(vc.hostname);
         } else {
            this.configureEsxiHost(vc, configurer, vcSession);
         }
      }

   }

   protected void configureEsxiHost(VsphereConfigDto vc, VimVsphereConfigurer configurer, VCSession vcSession) {
      long startTime = System.currentTimeMillis();
      logger.info("vCenter host " + vc.hostname + " auto-configure unconfigured ESXi hosts");

      try {
         ConfigureVsphereHostsReq request = new ConfigureVsphereHostsReq();
         // The request targets all hosts with configure set, ignores protocol conflicts and does
         // not force a reload.
         request.ignoreProtoConflict = true;
         request.alwaysReload = false;
         request.credentials = vc;
         request.allHosts = true;
         request.configure = true;
         SyslogProtocol protocol = null;
         if (vc.syslogProtocol != null) {
            protocol = vc.syslogProtocol;
         }

         // A null syslogProtocol falls back to UDP: SSL gives Transport.SSL, and null gives
         // Transport.UDP.
         request.transport = protocol != null ? protocol.toTransport() : SyslogProtocol.getDefault().toTransport();
         request.syslogTarget = new SyslogTarget();
         // Hosts are pointed at this forwarder's own host name.
         request.syslogTarget.address = LogForwarderConfigProperties.logForwarderArgs.hostName;
         ConfigureVsphereHostsResp response = configurer.configureHosts(request, vcSession);
         if (response.error == null) {
            // A null or empty host list becomes an empty list, so the size in the log line cannot
            // throw.
            response.hosts = CollectionUtils.isEmpty(response.hosts) ? new ArrayList() : response.hosts;
            logger.info("Auto-configuration vCenter host " + vc.hostname + " ran " + (System.currentTimeMillis() - startTime) + " ms. " + response.hosts.size() + " ESXi hosts configured: ");
            VsphereMetricsUtils.markESXIHostsAutoConfigureSuccess(vc.hostname);
         } else {
            logger.error("Failed to auto-configure vCenter " + vc.hostname + " error " + response.error);
            VsphereMetricsUtils.markESXIHostsAutoConfigureFailure(vc.hostname);
         }
      } catch (Exception ex) {
         // Any exception, including one from configureHosts, is caught here, so the loop in
         // configureEsxiHosts goes on to the next server.
         logger.error("Failed to auto-configure vCenter " + vc.hostname, ex);
         VsphereMetricsUtils.markESXIHostsAutoConfigureFailure(vc.hostname);
      }

   }

   protected List<VsphereConfigDto> getVcsToConfigure() {
      // Returns a new list of entries with autoConfigureEsxiHosts set, esxiHostsWereConfigured
      // exactly TRUE, and target equal to this forwarder's proxyId. Entries with a null flag or
      // null target are left out. A missing or empty configuration gives an empty list.
      return LogForwarderData.vsphereConfig != null && !CollectionUtils.isEmpty(LogForwarderData.vsphereConfig.vsphereConfigs) ? (List)LogForwarderData.vsphereConfig.vsphereConfigs.stream().filter((v) -> {
         return v.autoConfigureEsxiHosts && v.esxiHostsWereConfigured != null && v.esxiHostsWereConfigured.equals(Boolean.TRUE) && v.target != null && v.target.equals(LogForwarderConfigProperties.logForwarderArgs.proxyId);
      }).collect(Collectors.toList()) : new ArrayList();
   }

   public AtomicBoolean getIsSchedulerStarted() {
      return this.schedulerStarted;
   }

   static {
      configureIntervalInSecs = (int)TimeUnit.MINUTES.toSeconds(30L);
   }
}
