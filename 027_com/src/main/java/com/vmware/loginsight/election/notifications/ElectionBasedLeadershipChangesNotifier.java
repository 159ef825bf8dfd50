/*
 * Keeps registered services told whether this node leads their leadership group, using a leader
 * election service client. Services are kept in lists by group name: adding one either notifies it
 * at once from the last recorded status or registers the group with the client. A single-thread
 * scheduler polls the client every second for this node's status in all groups and notifies every
 * service of a group whose status changed or was never recorded. Both paths hold the lock on
 * groupNameToServices, which also guards the recorded-status map, and each notification's duration
 * goes into a histogram.
 */
package com.vmware.loginsight.election.notifications;

import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.election.AddLeadershipGroupRequest;
import com.vmware.loginsight.election.GetNodeLeadershipStatusRequest;
import com.vmware.loginsight.election.GetNodeLeadershipStatusResponse;
import com.vmware.loginsight.election.LeaderElectionService;
import com.vmware.loginsight.election.LeaderElectionStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.time.IVirtualTimer;
import com.yammer.metrics.core.Histogram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public class ElectionBasedLeadershipChangesNotifier implements ILeadershipChangesNotifier {

    /**
     * Poll period and also the limit above which a single handler notification is logged as slow;
     * it works out to 1000 ms.
     */
    static final long LEADERSHIP_UPDATE_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1L);

    private static final Logger logger = CustomLogger.getLogger(ElectionBasedLeadershipChangesNotifier.class);

    // As of now, we assume we will not have deletion of a leadership group thus the group name is never removed
    // and thus a null entry for a key that is a leadership group is not valid.
    private Map<String, List<LeaderBasedEmbeddedService>> groupNameToServices = new ConcurrentHashMap<>();
    /**
     * One thread means polls never run in parallel with each other.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Last status delivered per group; a plain HashMap is enough because every read and write
     * happens while holding the groupNameToServices lock.
     */
    private Map<String, Boolean> groupNameToIsCurrentNodeLeader = new HashMap<>();

    private final LeaderElectionService.Iface client;
    private final IVirtualTimer timer;

    private final Histogram notifyOnNewLeadershipStatsHistogram;

    /**
     * One request object is shared by every poll; no fields are set on it here.
     */
    private static GetNodeLeadershipStatusRequest getNodeLeadershipStatusRequest = new GetNodeLeadershipStatusRequest();

    private LogWarningSuppressor getNodeStatusWarningLogger =
            new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(2));

    /**
     * Polling starts inside the constructor, so the first poll runs one second after construction
     * whether or not any service has been added.
     */
    public ElectionBasedLeadershipChangesNotifier(LeaderElectionService.Iface client, IVirtualTimer timer) {
        this.client = client;
        this.notifyOnNewLeadershipStatsHistogram = LeaderElectionStats.createHistogram("notify-on-new-leadership-status-op-histogram");
        this.timer = timer;
        schedulePeriodicLeadershipUpdate();
    }

    private void schedulePeriodicLeadershipUpdate() {
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                pollAndUpdateLeadershipGroupsStatus();
            }
        }, LEADERSHIP_UPDATE_INTERVAL_MILLIS, LEADERSHIP_UPDATE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }


    @Override public void addLeaderBasedEmbeddedService(LeaderBasedEmbeddedService service) {
        synchronized (groupNameToServices) {
            String leadershipGroup = service.getLeadershipGroup();
            try {
                // Null means no status has yet been delivered for this group, so the group may not
                // be registered with the election service either.
                Boolean isCurrentLeader = groupNameToIsCurrentNodeLeader.get(leadershipGroup);
                if (null != isCurrentLeader) {
                    // The service is notified before it joins the list, so it gets the known
                    // status now and later polls notify it only when that status changes.
                    updateHandlerOnNewLeaderhipStatus(leadershipGroup, isCurrentLeader, service);
                    groupNameToServices.get(leadershipGroup).add(service);
                } else {
                    AddLeadershipGroupRequest request = new AddLeadershipGroupRequest();
                    request.groupName = leadershipGroup;
                    // Registering the group makes the next poll's response include it; if this
                    // call throws, the catch below logs it and the service is not added.
                    client.addLeadershipGroup(request);
                    List<LeaderBasedEmbeddedService> groupHandlers = groupNameToServices.get(leadershipGroup);
                    // The list can already exist when the group was registered but no status has
                    // been recorded yet, for example while polls keep failing; the add request is
                    // then sent again.
                    if (null == groupHandlers) {
                        groupHandlers = new ArrayList<LeaderBasedEmbeddedService>();
                        groupNameToServices.put(leadershipGroup, groupHandlers);
                    }
                    groupHandlers.add(service);
                }
            } catch (Exception e) {
                // The error is logged but not rethrown, so the caller is not told the service was
                // left out.
                logger.error("Error adding leadership group '" + leadershipGroup + "'", e);
            }
        }
    }

    private void pollAndUpdateLeadershipGroupsStatus() {
        synchronized (groupNameToServices) {
            GetNodeLeadershipStatusResponse response;
            try {
                response = client.getNodeLeadershipStatus(getNodeLeadershipStatusRequest);
            } catch (TException e) {
                // Transport failures are logged with the message only, while other Thrift errors
                // also pass the exception, through a suppressor built with a two-minute window.
                boolean isTransportException = e instanceof TTransportException;
                getNodeStatusWarningLogger.warn("Unable to get node leadership status " + e.getMessage(),
                        isTransportException ? null : e);
                // A failed poll changes no recorded status; the next scheduled run tries again.
                return;
            }
            for (Map.Entry<String, List<LeaderBasedEmbeddedService>> entry : groupNameToServices.entrySet()) {
                String groupName = entry.getKey();
                boolean isLeader = response.results.get(groupName).isLeader;
                // Example: group "g" recorded true and the response says false, so every service
                // of "g" is told false and the record becomes false; a following poll that also
                // says false notifies nobody.
                if (null == groupNameToIsCurrentNodeLeader.get(groupName)
                        || !groupNameToIsCurrentNodeLeader.get(groupName).equals(isLeader)) {
                    for (LeaderBasedEmbeddedService service : entry.getValue()) {
                        // Each handler is notified in its own call, and failures are caught inside
                        // it, so one failing handler does not stop the rest.
                        updateHandlerOnNewLeaderhipStatus(groupName, isLeader, service);
                    }
                }
            }
        }
    }

    /**
     * Runs the handler's callback, times it with the injected timer, and records the group's
     * status only after the callback returns.
     */
    private void updateHandlerOnNewLeaderhipStatus(String groupName, boolean isLeader, LeaderBasedEmbeddedService service) {
        try {
            long startTime = timer.getCurrentTime();
            service.onLeadershipUpdate(isLeader);
            long notifyTime = timer.getCurrentTime() - startTime;
            notifyOnNewLeadershipStatsHistogram.update(notifyTime);
            // Example: a handler whose callback takes 1500 against the 1000 limit is reported in a
            // warning but is still counted as notified.
            if (notifyTime > LEADERSHIP_UPDATE_INTERVAL_MILLIS) {
                logger.warn("Notifying handler of new leadership status of '" + isLeader + "' for group '" +
                        groupName + "' took " + notifyTime + " milliseconds for service '" + service.name);
            }
            // The status is recorded per group, so one handler succeeding is enough for the group
            // to stop being re-notified; if every handler throws, nothing is recorded and the next
            // poll retries them.
            groupNameToIsCurrentNodeLeader.put(groupName, isLeader);
        } catch (Exception e) {
            // The exception is swallowed so that notification of the group's other handlers can go
            // on.
            logger.error("Error while informing handler for leadership group '" + groupName + "' of new leadership status of: "
                    + isLeader);
        }
    }
}
