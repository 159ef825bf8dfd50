package com.vmware.loginsight.election.cassandra;

import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.election.ILeaderElectionActionsExecutor;
import com.vmware.loginsight.election.ILeaderElectionEventHandler;
import com.vmware.loginsight.election.ILeaderElectionExecutor;
import com.vmware.loginsight.election.LeaderElectionException;
import com.vmware.loginsight.election.LeaderElectionStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.time.IVirtualTimer;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;

/**
 * Leadership election among a group of participants (nodes).
 * The leadership information is stored centrally, and the operations on it are performed
 * via an {@link ILeaderElectionActionsExecutor}.
 *
 * Clients call {@link #execute()} periodically to perform a "check-and-update" operation.
 *
 * Each participant attempts to acquire leadership if there is no current leader; if it
 * acquires leadership it also renews its lease periodically.
 *
 * If a participant has acquired leadership and discovers that someone else has taken
 * over, then it gives up leadership.
 *
 * When "aggressive relinquishing" of leadership is enabled, the participant gives up
 * leadership as soon as it cannot confirm it: when leadership vanished and could not be
 * re-acquired, or when the lease has not been renewed for a full lease duration.
 *
 * When "aggressive relinquishing" is disabled, a participant that thinks it is the leader
 * keeps believing so for one more cycle if leadership vanished and could not be re-acquired.
 *
 * Events are raised for participants whenever the current participant thinks that it has
 * acquired or relinquished leadership. These events may therefore be raised while the
 * participant does not actually hold the leadership, so clients must handle them
 * gracefully, e.g. by first checking "isLeader".
 */
public class PullBasedLeaderElection implements ILeaderElectionExecutor
{

    private static final Logger logger = CustomLogger.getLogger(PullBasedLeaderElection.class);

    /**
     * Stored in lastLeadershipRenewedTime to mean that no successful renewal is known;
     * renewLeaseIfNeeded treats it as due immediately.
     */
    private static final long UNKNOWN_LAST_LEASE_RENEWAL_TIME = -1L;


    private final ILeaderElectionActionsExecutor cqlExecutor;
    private final ILeaderElectionEventHandler     participant;

    private final String leaderElectionGroupName;
    private final UUID   participantId;
    private final long   leaseDuration; // in milliseconds
    private final long   leaseRenewalInterval; // in millisecond
    private final IVirtualTimer timer;

    private final LogWarningSuppressor leaseRenewalWarningLogger = new LogWarningSuppressor(logger, 300000);
    private final LogWarningSuppressor getCurrentLeaderWarningLogger = new LogWarningSuppressor(logger, 300000);

    // there are various "shared" state - thus needs to be protected against concurrent access
    private final Object leaderElectionOperationsLock = new Object();
    /**
     * Handler callbacks run while this lock is held, so events are never delivered concurrently.
     * neverRaisedEvent is also written under it.
     */
    private final Object leaderElectionEventsLock = new Object(); // guards raising of leadership events

    private volatile boolean isLeader = false;
    private long lastLeadershipRenewedTime = -1L; // unused when isLeader=false
    /**
     * Cleared by the first raised event. Until then checkAndUpdate raises one from the current
     * state, so a participant always gets at least one event even if its status never changes.
     */
    private boolean neverRaisedEvent = true;  // to ensure an initial event is raised

    private boolean aggressiveRelinquishLeadership = false;

    private long leadershipAcquiredTime = -1L; // in epoch milliseconds


    // some metrics for gathering stats
    private final Histogram leaderElectionMaintenanceHistogram;
    private final AtomicLong secondsAsLeader;

    private final Counter leaderToFollowerTransitions;
    private final Counter followerToLeaderTransitions;
    private final Counter leadershipInstances; // counts every acquisition, including re-acquisitions while already leader
    private final Counter aggressiveRelinquishCount;
    private final Counter retainedLeadershipConservativelyCount;


    //============
    // Constructor
    //============

    public PullBasedLeaderElection(ILeaderElectionActionsExecutor cqlExecutor, ILeaderElectionEventHandler participant, String leaderElectionGroupName, UUID participantId,
                                   long leaseDuration, long leaseRenewalInterval, IVirtualTimer timer)
    {
        this(cqlExecutor, participant, leaderElectionGroupName, participantId, leaseDuration, leaseRenewalInterval, timer, false);
    }

    public PullBasedLeaderElection(ILeaderElectionActionsExecutor cqlExecutor, ILeaderElectionEventHandler participant, String leaderElectionGroupName, UUID participantId,
                                   long leaseDuration, long leaseRenewalInterval, IVirtualTimer timer, boolean initialIsLeader)
    {
        this.cqlExecutor = cqlExecutor;
        this.participant = participant;
        this.leaderElectionGroupName = leaderElectionGroupName;
        this.participantId = participantId;
        this.leaseDuration = leaseDuration;
        this.leaseRenewalInterval = leaseRenewalInterval;
        this.timer = timer;
        // A participant that starts as leader has no known renewal time, so the first execute
        // renews the lease immediately. No event is raised here; the first execute raises it.
        this.isLeader = initialIsLeader;

        this.leaderElectionMaintenanceHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "leader-election-maintenance-histogram");
        this.secondsAsLeader = new AtomicLong(-1L);
        LeaderElectionStats.createGauge(leaderElectionGroupName, "seconds-as-leader", secondsAsLeader);
        this.leaderToFollowerTransitions = LeaderElectionStats.createCounter(leaderElectionGroupName, "leader-to-follower-transitions");
        this.followerToLeaderTransitions = LeaderElectionStats.createCounter(leaderElectionGroupName, "follower-to-leader-transitions");
        this.leadershipInstances = LeaderElectionStats.createCounter(leaderElectionGroupName, "leadership-instances");
        this.aggressiveRelinquishCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "aggressive-relinquish-count");
        this.retainedLeadershipConservativelyCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "retained-leadership-conservatively-count");

        if (initialIsLeader) {
            this.leadershipAcquiredTime = timer.getCurrentTime();
            leadershipInstances.inc();
        }
    }


    /**
     * Read on each execute. When set, leadership that cannot be confirmed is dropped instead of
     * kept for one more cycle.
     */
    public void setAggressiveRelinquishLeadership(boolean aggressive)
    {
        this.aggressiveRelinquishLeadership = aggressive;
    }



    // ===========================================================
    // Implementation of ILeaderElectionExecutor: Public Operations
    // ===========================================================

    @Override
    public boolean getIsLeader() {
        return this.isLeader;
    }


    @Override
    public long getLeadershipAcquiredTime() {
        // Returns -1 as a follower, whatever the stored field holds.
        if (isLeader) {
            return this.leadershipAcquiredTime;
        }
        else {
            return -1L;
        }
    }


    @Override
    public void relinquishLeadership() throws LeaderElectionException
    {
        synchronized (leaderElectionOperationsLock) {

            // isLeader is cleared before any remote call, so a failing read or delete still leaves
            // this node a follower. The lost event in finally fires whenever it was leader, and
            // any exception then propagates.
            boolean wasLeader = isLeader;
            // optimistically assume we are not the leader anymore
            // in case we *were* the leader, we will raise the leadership lost event
            this.isLeader = false;

            debug("Asked to relinquish leadership");

            try {

                // get the current leader info
                UUID currLeader = cqlExecutor.getCurrentLeader();
                // Only delete when the store shows this participant. The conditional delete guards
                // again against a takeover between the read and the delete.
                if (participantId.equals(currLeader)) {

                    boolean success = cqlExecutor.tryRelinquishLeadership();
                    if (!success) {
                        debug("Unable to relinquish leadership, perhaps was not the current leader");
                    }
                }
            }
            finally {
                if (wasLeader) {
                    info("Raise leadership lost event");
                    onLeadershipLost();
                }
            }
        }
    }


    public void execute()
    {
        // perform all operations under the operations lock
        synchronized (leaderElectionOperationsLock) {

            long startTime = timer.getCurrentNanoTime();
            checkAndUpdate();
            leaderElectionMaintenanceHistogram.update(timer.getCurrentNanoTime() - startTime);

            // Whole seconds since the local acquisition time, or -1 as a follower. For example,
            // acquired at 1,000,000 ms and now 1,125,500 ms gives 125.
            secondsAsLeader.set(isLeader ? (timer.getCurrentTime() - leadershipAcquiredTime) / 1000 : -1);
        }
    }


    @Override
    public UUID getCurrentLeaderUuid() throws LeaderElectionException
    {
        return cqlExecutor.getCurrentLeader();
    }



    // ============================================
    // Private Helper Methods: Locking should have
    // already been done before calling
    // ============================================

    private void checkAndUpdate()
    {
        boolean gotLeader = false;
        UUID currLeader = null;

        try {

            currLeader = cqlExecutor.getCurrentLeader();
            debug("Got current leader", currLeader);
            gotLeader = true;
        }
        catch (LeaderElectionException e) {
            // don't want to spam the log due to repeated warnings, so using suppressor
            getCurrentLeaderWarningLogger.warn("Unable to get current leader, " + getParticipantDescr() + ", Reason: " + e, null); // "null" as throwable to suppress stack-trace
        }

        // When the read fails the status update is skipped, but a believed leader still tries to
        // renew below, so a failed read alone does not end leadership.
        if (gotLeader) {

            try {
                updateMyLeadershipStatus(currLeader); // first, try to update our status wrt leadership
            }
            catch (LeaderElectionException e) {
                warn("Unable to update my leadership status", currLeader, e);
            }
        }

        if (isLeader) {
            try {
                renewLeaseIfNeeded();
            }
            catch (LeaderElectionException e) {
                debug("Unable to renew leadership lease, reason: " + e, e);
                leaseRenewalWarningLogger.warn("Unable to renew leadership lease, " + getParticipantDescr() + ", reason: " + e, null); // "null" as throwable to suppress stack-trace
            }
        }

        if (aggressiveRelinquishLeadership && isLeader) {
            // in case of "aggressive relinquishing", checking against how long it's been
            // since this participant renewed leadership
            long intervalSinceRenewal = timer.getCurrentTime() - lastLeadershipRenewedTime;
            if (intervalSinceRenewal >= leaseDuration) {
                warn("Too much time since last successful lease renewal, assume leadership lost");
                onLeadershipLost();
                aggressiveRelinquishCount.inc();
            }
        }

        // finally, implementing a fail-safe: if for some reason we have not yet raised a
        // leadership event, raise an event based on current assessment
        if (neverRaisedEvent) {
            // For example, a participant that starts as follower while another node leads raises
            // onLeadershipRelinquished on its first execute.
            raiseLeadershipEvent(isLeader);
        }
    }


    private void updateMyLeadershipStatus(UUID currLeader) throws LeaderElectionException
    {
        // Taken before the acquire call, so the recorded renewal time is no later than the write
        // that started the TTL, and the local lease estimate expires early rather than late.
        long time = timer.getCurrentTime();

        if (isLeader) {

            // I think I'm the leader; check what the current ids says
            if (currLeader == null) { // leader just vanished

                info("Discovered that leadership was lost, attempt to become leader");

                // Re-acquiring while already leader raises another acquired event and counts a new
                // leadership instance, but no follower-to-leader transition.
                boolean success = cqlExecutor.tryAcquireLeadership();
                if (success) {
                    info("Became leader again");
                    onLeadershipAcquired(time);
                }
                else {

                    if (aggressiveRelinquishLeadership) {

                        // fail safe: lost leadership, and couldn't gain it back
                        onLeadershipLost();
                        aggressiveRelinquishCount.inc();
                    }
                    else {

                        // conservative option selected: keep believing this node is the leader for this cycle
                        info("Conservative mode: maybe another node acquired leadership, but cannot yet determine its id. Choosing to believe I'm leader for one more cycle");
                        retainedLeadershipConservativelyCount.inc();
                    }
                }
            } else if (currLeader.equals(participantId)) {

                debug("Node still leader for the group");
            } else {

                info("Discovered that leadership was taken over by someone else", currLeader);
                onLeadershipLost();
            }
        } else {

            // I think I'm not a leader; check what the current ids says
            if (currLeader == null) { // Have the opportunity to become leader

                info("Group has no leader, attempt to become leader");

                boolean success = cqlExecutor.tryAcquireLeadership();
                if (success) {

                    info("Became leader");
                    onLeadershipAcquired(time);
                } else {

                    info("Failed to acquire leadership, perhaps another became the leader meanwhile");
                }
            } else if (currLeader.equals(participantId)) {

                // just acquired leadership e.g. due to a previous acquisition attempt failing
                info("Discovered that leadership was acquired");
                // Passing the unknown time makes renewLeaseIfNeeded, which runs next in the same
                // checkAndUpdate, renew at once.
                onLeadershipAcquired(UNKNOWN_LAST_LEASE_RENEWAL_TIME); // the time the leadership was acquired is not known
            } else {

                debug("Group has another leader", currLeader);
            }
        }
    }


    private void renewLeaseIfNeeded() throws LeaderElectionException
    {
        long currTime = timer.getCurrentTime();
        // For example, with a 10000 ms interval, a last renewal at 50000 and now 60000, renewal is
        // due.
        boolean renewalNeeded = lastLeadershipRenewedTime == UNKNOWN_LAST_LEASE_RENEWAL_TIME ||
                                currTime - lastLeadershipRenewedTime >= leaseRenewalInterval;

        if (renewalNeeded) {

            debug("Going to renew lease, currTime: " + currTime + ", lastRenewed: " + lastLeadershipRenewedTime);
            boolean success = cqlExecutor.tryRenewLeadership();
            if (success) {

                debug("Successfully renewed leadership");
                lastLeadershipRenewedTime = currTime;
            } else {

                // lastLeadershipRenewedTime stays unchanged so the next execute retries. isLeader
                // is left as is; only aggressive mode or a later read showing another leader ends
                // leadership.
                warn("Unable to renew leadership, perhaps leadership lost?");
                // do nothing; maybe next time we'll be able to fix this?
            }
        }

        // do nothing otherwise
    }


    private void onLeadershipLost()
    {
        this.isLeader = false;
        // Reset so getLeadershipAcquiredTime returns -1 and a later acquisition starts with fresh
        // timing.
        this.lastLeadershipRenewedTime = UNKNOWN_LAST_LEASE_RENEWAL_TIME;
        this.leadershipAcquiredTime = -1L;

        raiseLeadershipEvent(false);
        leaderToFollowerTransitions.inc();
    }


    private void onLeadershipAcquired(long acquiredTime)
    {
        if (!isLeader) {

            followerToLeaderTransitions.inc();
        }

        leadershipInstances.inc();

        this.isLeader = true;
        // The argument only feeds lease renewal timing; leadershipAcquiredTime below always takes
        // the current time.
        this.lastLeadershipRenewedTime = acquiredTime;

        // in case "acquiredTime" is UNKNOWN, at least to compare against current time
        // so that the timing isn't totally wrong
        this.leadershipAcquiredTime = timer.getCurrentTime();

        raiseLeadershipEvent(true);
    }


    private void raiseLeadershipEvent(boolean becameLeader)
    {
        // Callers from execute and relinquishLeadership already hold the operations lock, so
        // handlers run while both locks are held.
        synchronized(leaderElectionEventsLock) {

            // nb: raising events under "leaderElectionEventsLock", instead of "leaderElectionOperationsLock"
            if (becameLeader) {
                participant.onLeadershipAcquired(leaderElectionGroupName);
            }
            else {
                participant.onLeadershipRelinquished(leaderElectionGroupName);
            }

            // Cleared only after the handler call has returned.
            neverRaisedEvent = false;
        }
    }


    // =====================
    // Logging Helper Method
    // =====================

    private void warn(String message, UUID currLeader, Exception e) {
        logger.warn(message + ", " + getParticipantAndLeaderDescr(currLeader) + ", Reason: " + e, e);
    }

    private void warn(String message) {
        logger.warn(message + ", " + getParticipantDescr());
    }

    private void info(String message) {
        logger.info(message + ", " + getParticipantDescr());
    }

    private void info(String message, UUID currLeader) {
        logger.info(message + ", " + getParticipantAndLeaderDescr(currLeader));
    }

    private void debug(String message) {
        logger.debug(message + ", " + getParticipantDescr());
    }

    private void debug(String message, Exception e) {
        logger.debug(message + ", " + getParticipantDescr(), e);
    }

    private void debug(String message, UUID currLeader) {
        logger.debug(message + ", " + getParticipantAndLeaderDescr(currLeader));
    }


    private String getParticipantAndLeaderDescr(UUID currLeader) {
        return getParticipantDescr() + ", CurrentLeader: " + currLeader;
    }


    private String getParticipantDescr() {
        return "Group: " + leaderElectionGroupName + ", ParticipantId: " + participantId;
    }


}
