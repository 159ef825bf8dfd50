/*
 * Polls every peer's load balancer service for whether it is active and keeps a time-ordered
 * history of the per-VIP leaders it finds. Each execute() call first queries all peers outside the
 * lock, so slow remote calls never block readers. It then, under synchLock, appends the new result
 * and trims old entries, counts HA IP migrations per VIP, and checks whether any leader was seen
 * within the no-leader window, raising system alerts through alertSender. getLeaderInfo() reads
 * the newest history entry under the same lock. handleMaintenanceStatusUpdated() supplies node
 * states so that failures from nodes in maintenance are not logged.
 */
package com.vmware.loginsight.loadbalancer;

import com.vmware.loginsight.cluster.MaintenanceStatusHelper;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.processing.IWorkExecutor;
import com.vmware.loginsight.time.IVirtualTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

//monitors all peers to check the load balancer leader node state.
public class LoadBalancerPeerMonitor implements IWorkExecutor, IClusterLeaderNodeStatusReader {

   private static final Logger logger = CustomLogger.getLogger(LoadBalancerPeerMonitor.class);
   /**
    * Upper bound on how long results are kept; the actual window is the smaller of this and twice
    * the no-leader window.
    */
   private static final int DEFAULT_RESULT_HISTORY_WINDOW_MILLIS = (int) TimeUnit.MINUTES.toMillis(20);
   /**
    * An alert is raised when the count reaches this value (>=), so five migrations in the window
    * are enough.
    */
   private static final int IP_MIGRATIONS_THRESHOLD = 5;

   //Tracks and logs errors for load balancer
   private static final LogWarningSuppressor lbWarningLogger =
         new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));

   /**
    * Guards historicalResults, which is written by execute() and read by getLeaderInfo().
    */
   private final Object synchLock = new Object();
   private final ILoadBalancerClientFactory clientFactory;
   private final List<String> peerNodes;
   private final ILoadBalancerSystemAlertSender alertSender;
   private final IVirtualTimer timer;
   /**
    * One client per peer, created once in the constructor and reused on every poll.
    */
   private final HashMap<String, LoadBalancerService.Iface> peerToClient = new HashMap<String, LoadBalancerService.Iface>();
   private final HashMap<String, LogWarningSuppressor> perNodeWarningLogger =
      new HashMap<String, LogWarningSuppressor>();

   private final List<VipConfig> vips;
   private final int noLeaderAlertWindowMillis;
   /**
    * Replaced as a whole by handleMaintenanceStatusUpdated() and never set to null, so maintenance
    * lookups need no null check.
    */
   private List<StrataNodeInfo> nodeMaintenanceStates = new ArrayList<>();

   /**
    * Kept in ascending timestamp order because each result is appended with the current time; the
    * trimming loops rely on this order.
    */
   private List<CheckLeaderResult> historicalResults = new ArrayList<CheckLeaderResult>();

   public LoadBalancerPeerMonitor(ILoadBalancerClientFactory clientFactory,
                                  List<String> peerNodes,
                                  Set<VipConfig> vips,
                                  ILoadBalancerSystemAlertSender alertSender,
                                  IVirtualTimer timer,
                                  int noLeaderAlertWindowMillis) {
      this.clientFactory = clientFactory;
      this.peerNodes = peerNodes;
      this.alertSender = alertSender;
      // Copying the set fixes an iteration order, and the first entry decides the top-level fields
      // of getLeaderInfo().
      this.vips = new ArrayList<>(vips);
      this.timer = timer;
      this.noLeaderAlertWindowMillis = noLeaderAlertWindowMillis;
      for (String peerNode : this.peerNodes) {
         this.peerToClient.put(peerNode, this.clientFactory.createClient(peerNode));
         // Each peer gets its own warning suppressor built with the no-leader window as its
         // interval, so one failing node does not hide warnings about another.
         this.perNodeWarningLogger.put(peerNode, new LogWarningSuppressor(logger, this.noLeaderAlertWindowMillis));
      }
   }

   @Override
   public void execute() {
      // Remote calls happen before taking the lock; only the history update and the checks that
      // read it are serialized.
      CheckLeaderResult result = getResult();

      synchronized (synchLock) {
         // Must run first: the two checks below read historicalResults and assume it holds at
         // least the result just added.
         updateCheckResults(result);
         runTooManyIpMigrationsCheck();
         runNoLeaderCheck();
      }
   }

   /**
    * Builds the leadership status of each VIP from the most recent check result.
    * The top-level fields of the response reflect the first VIP.
    */
   @Override
   public GetClusterLeaderResponse getLeaderInfo() {
      GetClusterLeaderResponse response = new GetClusterLeaderResponse();

      response.setSuccess(true);
      response.vipToLeadershipStatus = new HashMap<String, LeadershipStatus>();
      for (VipConfig vipConfig : this.vips) {
         LeadershipStatus leadershipStatus = new LeadershipStatus();
         response.vipToLeadershipStatus.put(vipConfig.getHighAvailabilityIP(), leadershipStatus);
         synchronized (synchLock) {
            // Before the first execute() the history is empty and every VIP reports UNKNOWN.
            int size = historicalResults.size();
            if (size > 0) {
               LoadBalancerLeaderNodeInfo info = historicalResults.get(size - 1).getLeader(vipConfig);
               // getLeader returns null for zero leaders and also for two or more, so a split
               // leadership shows as NO_LEADER.
               if (info == null) {
                  leadershipStatus.setLeadershipStatus(ClusterLeadershipStatusType.NO_LEADER);
               } else {
                  leadershipStatus.setLeadershipStatus(ClusterLeadershipStatusType.LEADER_EXISTS);
                  leadershipStatus.setLeaderHostName(info.getHostName());
                  leadershipStatus.setLeaderToken(info.getToken());
                  leadershipStatus.setLeadershipAcquiredTime(info.getLeadershipAcquiredTime());
                  leadershipStatus.setOwnsHaIp(info.getOwnsHaIp());
               }
            } else {
               leadershipStatus.setLeadershipStatus(ClusterLeadershipStatusType.UNKNOWN);
            }
         }
      }

      if (!this.vips.isEmpty()) {
         // With no VIPs configured, the top-level fields stay unset and only success is reported.
         VipConfig vipConfig = this.vips.get(0);
         LeadershipStatus leadershipStatus = response.vipToLeadershipStatus.get(vipConfig.getHighAvailabilityIP());
         response.setLeadershipStatus(leadershipStatus.leadershipStatus);
         response.setLeaderHostName(leadershipStatus.leaderHostName);
         response.setLeaderToken(leadershipStatus.leaderToken);
         response.setLeadershipAcquiredTime(leadershipStatus.leadershipAcquiredTime);
         response.setOwnsHaIp(leadershipStatus.ownsHaIp);
      }

      return response;
   }

   public void handleMaintenanceStatusUpdated(List<StrataNodeInfo> nodeMaintenanceStates) {
      this.nodeMaintenanceStates = nodeMaintenanceStates == null ? new ArrayList<StrataNodeInfo>() : nodeMaintenanceStates;
   }

   private void warnIfNotInMaintenance(String peerNode, String responseError, Exception e) {
      if (MaintenanceStatusHelper.isNodeInMaintenanceByHostname(peerNode, nodeMaintenanceStates)) {
         return;
      }
      String errorString = responseError == null ? "" : (", Error: " + responseError);
      String exceptionString = e == null ? "" : (", Reason: " + e);
      // Transport failures pass no throwable to the logger, so only the message is logged, with no
      // stack trace; other Thrift errors keep the stack trace.
      boolean isTransportException = e instanceof TTransportException;
      this.perNodeWarningLogger.get(peerNode)
            .warn("Unable to check if load balancer service instance is the leader on node: " + peerNode
                                    + errorString + exceptionString, isTransportException ? null : e);
   }

   private CheckLeaderResult getResult() {

      // The constructor creates an empty per-VIP entry for every configured VIP, so later lookups
      // by VIP never return null.
      CheckLeaderResult result = new CheckLeaderResult(this.vips);
      result.timestamp = timer.getCurrentTime();

      for (String peerNode : this.peerNodes) {
         LoadBalancerService.Iface client = this.peerToClient.get(peerNode);
         try {
            GetIsActiveRequest request = new GetIsActiveRequest();
            GetIsActiveResponse response = client.getIsActive(request);
            if (!response.isSuccess()) {
               warnIfNotInMaintenance(peerNode, response.getError(), null);
               // A failed peer is recorded against every VIP, which lets the migration check keep
               // a leader whose node simply did not answer.
               updateFailedToCollectPeerNodeResults(result, peerNode);
               continue;
            }
            for (VipConfig vipConfig : this.vips) {
               // One response covers all VIPs: an active peer is counted as a leader for every
               // VIP, and only ownsHaIp differs per VIP.
               getResultForVip(response, result, vipConfig);
            }
         } catch (TException e) {
            // Exceptions are recorded as collection failures and logged as a warning.
            warnIfNotInMaintenance(peerNode, null, e);
            updateFailedToCollectPeerNodeResults(result, peerNode);
         }
      }

      for (VipConfig vipConfig : this.vips) {
         VipCheckResults vipCheckResult = result.vipCheckResults.get(vipConfig);
         // More than one active peer for the same VIP is a violation and is logged through the
         // shared one-minute warning suppressor.
         if (null != vipCheckResult && null != vipCheckResult.leaders && vipCheckResult.leaders.size() > 1) {
            this.warn("LoadBalancerViolation - Multiple load balancer leaders found for vip '"
                  + vipConfig.getHighAvailabilityAddress() + "' :" + StringUtils.join(vipCheckResult.leaders, ", "));
         }
      }
      return result;
   }

   private void updateFailedToCollectPeerNodeResults(CheckLeaderResult result, String peerNode) {
      for (VipConfig vipConfig : this.vips) {
         VipCheckResults vipCheckResult = result.vipCheckResults.get(vipConfig);
         // The list is created lazily, so null means no peer failed in this poll.
         if (null == vipCheckResult.failedToCollectResultNodes) {
            vipCheckResult.failedToCollectResultNodes = new ArrayList<String>(this.peerNodes.size());
         }
         vipCheckResult.failedToCollectResultNodes.add(peerNode);
      }
   }

   private void getResultForVip(GetIsActiveResponse response, CheckLeaderResult result, VipConfig vipConfig) {
      boolean isActive = response.isIsActive();
      if (isActive) {
         LoadBalancerLeaderNodeInfo leaderNodeInfo = new LoadBalancerLeaderNodeInfo(response.getHostName(), response.getToken());
         if (response.isSetLeadershipAcquiredTime()) {
            leaderNodeInfo.setLeadershipAcquiredTime(response.getLeadershipAcquiredTime());
         } else {
            // Responses without an acquisition time are given the current time minus 600 seconds,
            // ten minutes earlier.
            leaderNodeInfo.setLeadershipAcquiredTime(timer.getCurrentTime() - TimeUnit.SECONDS.toMillis(600) /* dummy time */);
         }
         // without a per-VIP ownership entry the leader is assumed to own the HA IP
         if (response.isSetOwnsHaIpsMap() && null != response.getOwnsHaIpsMap().get(vipConfig.getHighAvailabilityIP())) {
            leaderNodeInfo.setOwnsHaIp(response.getOwnsHaIpsMap().get(vipConfig.getHighAvailabilityIP()));
         } else {
            leaderNodeInfo.setOwnsHaIp(true);
         }
         VipCheckResults vipCheckResult = result.vipCheckResults.get(vipConfig);
         if (null == vipCheckResult.leaders) {
            vipCheckResult.leaders = new ArrayList<>(this.peerNodes.size());
         }
         vipCheckResult.leaders.add(leaderNodeInfo);
      }
   }

   private void updateCheckResults(CheckLeaderResult result) {
      long currTimestamp = this.timer.getCurrentTime();
      // Example: window 10 min, now at minute 30, stored timestamps at minutes 15, 19 and 21; the
      // first two fall before minute 20, so earliestIndexInWindow becomes 2 and they are removed.
      long earliestTimestampInWindow = currTimestamp - getResultHistoryWindowMillis();
      int earliestIndexInWindow = 0;
      // discard all items outside of the window
      for (int i = 0; i < this.historicalResults.size() && this.historicalResults.get(i).timestamp < earliestTimestampInWindow; ++i) {
         earliestIndexInWindow = i + 1;
      }
      if (earliestIndexInWindow > 0) {
         historicalResults.removeAll(historicalResults.subList(0, earliestIndexInWindow));
      }
      historicalResults.add(result);
   }

   private void runTooManyIpMigrationsCheck() {
      for (VipConfig vipConfig : this.vips) {
         runTooManyIpMigrationsCheckForVip(vipConfig);
      }
   }

   private void runTooManyIpMigrationsCheckForVip(VipConfig vipConfig) {
      int ipMigrations = 0;
      // Only HA IP availability changes are counted, not each poll; a VIP counts as available only
      // when exactly one leader was seen.
      boolean wasHaIpAvailable = this.historicalResults.get(0).hasExactlyOneLeader(vipConfig);
      String prevHost = this.historicalResults.get(0).getLeaderHostName(vipConfig);
      for (int i = 1; i < this.historicalResults.size(); ++i) {
         CheckLeaderResult result = this.historicalResults.get(i);
         if (!wasHaIpAvailable && !result.hasExactlyOneLeader(vipConfig)) {
            continue;
         }
         if (!wasHaIpAvailable) {
            wasHaIpAvailable = true;
            prevHost = result.getLeaderHostName(vipConfig);
            // Regaining exactly one leader after a gap counts as a migration even if the same host
            // returns.
            ++ipMigrations;
         } else if (!result.hasExactlyOneLeader(vipConfig)) {
            VipCheckResults vipResults = result.vipCheckResults.get(vipConfig);
            // A missing or split leader result does not mean the IP was lost when the previous
            // owner merely failed to answer; then the previous host is kept.
            if (null == vipResults.failedToCollectResultNodes || !vipResults.failedToCollectResultNodes.contains(prevHost)) {
               wasHaIpAvailable = false;
               prevHost = null;
            }
         } else if ((null != result.getLeaderHostName(vipConfig))
               && (!result.getLeaderHostName(vipConfig).equalsIgnoreCase(prevHost))) {
            wasHaIpAvailable = true;
            ++ipMigrations;
            prevHost = result.getLeaderHostName(vipConfig);
         }
      }

      if (ipMigrations >= IP_MIGRATIONS_THRESHOLD) {
         logger.error("LoadBalancerViolation - Too many IP migrations of "
               + vipConfig.getHighAvailabilityAddress() + " in last 10 minutes: " + ipMigrations);
         // The window in minutes is passed with integer division, e.g. 1,200,000 ms gives 20.
         this.alertSender.raiseTooManyIPMigrationsAlert(ipMigrations, getResultHistoryWindowMillis() / 60000, vipConfig.getHighAvailabilityIP());
      }
   }

   // returns true if there was no leader found within the window
   private boolean runNoLeaderCheck() {
      // The no-leader window is independent of the history window; entries older than it are
      // skipped but not removed here.
      long earliestTimestampInWindow = this.timer.getCurrentTime() - this.noLeaderAlertWindowMillis;
      int earliestIndexInWindow = 0;
      for (int i = 0; i < this.historicalResults.size() && this.historicalResults.get(i).timestamp < earliestTimestampInWindow; ++i) {
         earliestIndexInWindow = i + 1;
      }
      int size = this.historicalResults.size();

      boolean noLeader = true;
      for (int i = earliestIndexInWindow; i < size; ++i) {
         CheckLeaderResult result = this.historicalResults.get(i);
         // hasLeader looks at only one VIP, the first one the result's hash map yields, and counts
         // any number of leaders, not just one.
         if (result.hasLeader()) {
            noLeader = false;
            break;
         }
      }
      if (noLeader) {
         // Measured from the oldest retained entry, so right after startup the history is too
         // short to raise the alert even when no leader has been seen.
         long windowDuration = this.historicalResults.get(size - 1).timestamp - this.historicalResults.get(0).timestamp;
         if (windowDuration > this.noLeaderAlertWindowMillis) {
            logger.error("LoadBalancerViolation - No load balancer leader found for last " + windowDuration / 60000 + " minutes");
            Set<String> vips = new HashSet<>();
            for (VipConfig vip : this.vips) {
               vips.add(vip.getHighAvailabilityIP());
            }
            this.alertSender.raiseNoOwnerOfIPAlert(vips);
         }
      }
      return noLeader;
   }

   private int getResultHistoryWindowMillis() {
      // Example: a 5-minute no-leader window gives 10 minutes; a 15-minute window gives 30, capped
      // to 20.
      return Math.min(DEFAULT_RESULT_HISTORY_WINDOW_MILLIS, 2 * noLeaderAlertWindowMillis);
   }

   protected void warn(String msg) {
      lbWarningLogger.warn(msg);
   }

   /**
    * Inner class: one poll's outcome, holding a timestamp and per-VIP leader and failure lists.
    */
   private class CheckLeaderResult {
      public CheckLeaderResult(List<VipConfig> vips) {
         for (VipConfig vip : vips) {
            this.vipCheckResults.put(vip, new VipCheckResults());
         }
      }
      public Map<VipConfig, VipCheckResults> vipCheckResults = new HashMap<>();
      public long timestamp;

      /**
       * False for a VIP that is not in the map, one with no leaders, or one with several.
       */
      public boolean hasExactlyOneLeader(VipConfig vip) {
         return null != vipCheckResults.get(vip) && null != vipCheckResults.get(vip).leaders && vipCheckResults.get(vip).leaders.size() == 1;
      }

      public boolean hasLeader() {
         if (vipCheckResults.isEmpty()) {
            return false;
         }
         VipConfig vip = vipCheckResults.keySet().iterator().next();
         return null != vipCheckResults.get(vip) && null != vipCheckResults.get(vip).leaders && !vipCheckResults.get(vip).leaders.isEmpty();
      }

      public LoadBalancerLeaderNodeInfo getLeader(VipConfig vipConfig) {
         if (hasExactlyOneLeader(vipConfig)) {
            return vipCheckResults.get(vipConfig).leaders.get(0);
         }
         return null;
      }

      public String getLeaderHostName(VipConfig vipConfig) {
         if (hasExactlyOneLeader(vipConfig)) {
            return vipCheckResults.get(vipConfig).leaders.get(0).getHostName();
         }
         return null;
      }
   }

   /**
    * Both lists stay null until a first leader or a first failure is recorded.
    */
   private class VipCheckResults {
      List<LoadBalancerLeaderNodeInfo> leaders;
      List<String> failedToCollectResultNodes;  // if this contains the host that owned the HA IP the last time, the HA IP is not treated as lost
   }
}
