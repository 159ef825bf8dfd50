/*
 * Performs the four storage operations of a Cassandra-backed leader election for one group:
 * reading the current leader, conditionally inserting this participant as leader, conditionally
 * refreshing its lease, and conditionally deleting it. The leader row is keyed by group name and
 * written with a TTL of leaseDurationSecs, so a lease that is not refreshed expires and the group
 * then reads as leaderless. The acquire, renew and relinquish statements are lightweight
 * transactions whose first result column reports whether their condition held, and that flag is
 * what each try method returns. Every method times itself with the shared timer and records the
 * elapsed nanoseconds in a histogram, or increments a failure counter and rethrows as
 * LeaderElectionException.
 */
package com.vmware.loginsight.election.cassandra;

import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.election.ILeaderElectionActionsExecutor;
import com.vmware.loginsight.election.LeaderElectionException;
import com.vmware.loginsight.election.LeaderElectionStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.time.IVirtualTimer;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class CassandraCqLeaderElectionActionsExecutor implements ILeaderElectionActionsExecutor
{

    private static final Logger logger = CustomLogger.getLogger(CassandraCqLeaderElectionActionsExecutor.class);

    private static final String  LEADERS_TABLE                      = "leaders";

    private static final String  ID_COLUMN_NAME                     = "leaderId";
    private static final String  GROUP_COLUMN_NAME                  = "group";

    /**
     * IF NOT EXISTS lets the insert succeed only when the group has no row, which includes the
     * case where a previous leader's TTL has expired; the bind order is group, id, then TTL
     * seconds.
     */
    private static final String ACQUIRE_LEADERSHIP_CQL =
            "INSERT INTO " + LEADERS_TABLE + " (" + GROUP_COLUMN_NAME + ", " + ID_COLUMN_NAME + ") VALUES (?, ?) IF NOT EXISTS USING TTL ?";

    private static final String GET_CURRENT_LEADER_CQL =
            "SELECT " + ID_COLUMN_NAME + " FROM " + LEADERS_TABLE + " WHERE " + GROUP_COLUMN_NAME + " = ?";

    /**
     * Rewriting leaderId with a fresh TTL restarts the expiry clock, and the IF clause applies the
     * update only while this participant is still the stored leader; the bind order is TTL, new
     * id, group, expected id, so the participant id is bound twice.
     */
    private static final String RENEW_LEADERSHIP_LEASE_CQL =
            "UPDATE " + LEADERS_TABLE + " USING TTL ? SET " + ID_COLUMN_NAME + " = ? WHERE " + GROUP_COLUMN_NAME + " = ? IF " + ID_COLUMN_NAME + " = ?";

    /**
     * The row is deleted only if the stored leader is this participant, so one participant's
     * relinquish cannot remove another's leadership.
     */
    private static final String RELINQUISH_LEADERSHIP_CQL =
            "DELETE FROM " + LEADERS_TABLE + " WHERE " + GROUP_COLUMN_NAME + " = ? IF " + ID_COLUMN_NAME + " = ?";


    private final CassandraClient client;
    private final String leaderElectionGroupName;
    private final UUID participantId;
    /**
     * Passed unchanged as the CQL TTL; for example, 30 makes the leader row expire 30 seconds
     * after the last successful acquire or renew.
     */
    private final int  leaseDurationSecs;
    private final IVirtualTimer timer;

    /**
     * Latencies in nanoseconds from timer.getCurrentNanoTime(); acquire and relinquish record
     * applied and non-applied outcomes in separate histograms.
     */
    private final Histogram getCurrentLeaderHistogram;
    private final Histogram tryRenewLeadershipHistogram;
    private final Histogram didAcquireLeadershipHistogram;
    private final Histogram didNotAcquireLeadershipHistogram;
    private final Histogram didRelinquishLeadershipHistogram;
    private final Histogram didNotRelinquishLeadershipHistogram;

    /**
     * Incremented only when the driver call throws CassandraException; a failed call never updates
     * a histogram because the throw skips it.
     */
    private final Counter getCurrentLeaderFailCount;
    private final Counter tryRenewLeadershipFailCount;
    private final Counter tryAcquireLeadershipFailCount;
    private final Counter tryRelinquishLeadershipFailCount;


    /**
     * @param leaseDurationSecs Lease duration in seconds.
     */
    public CassandraCqLeaderElectionActionsExecutor(CassandraClient client,  String leaderElectionGroupName,
                                                    UUID participantId, int leaseDurationSecs, IVirtualTimer timer)
    {
        this.client = client;

        this.leaderElectionGroupName = leaderElectionGroupName;
        this.participantId = participantId;
        this.leaseDurationSecs = leaseDurationSecs;
        this.timer = timer;

        this.getCurrentLeaderHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "get-current-leader-op-histogram");
        this.tryRenewLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "try-renew-leadership-histogram");
        this.didAcquireLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "did-acquire-leadership-histogram");
        this.didNotAcquireLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "did-not-acquire-leadership-histogram");
        this.didRelinquishLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "did-relinquish-leadership-histogram");
        this.didNotRelinquishLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "did-not-relinquish-leadership-histogram");

        this.getCurrentLeaderFailCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "get-current-leader-fail-count");
        this.tryRenewLeadershipFailCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "try-renew-leadership-fail-count");
        this.tryAcquireLeadershipFailCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "try-acquire-leadership-fail-count");
        this.tryRelinquishLeadershipFailCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "try-relinquish-leadership-fail-count");

    }


    @Override
    public UUID getCurrentLeader() throws LeaderElectionException
    {
        long startTime = timer.getCurrentNanoTime();

        UUID result = null;
        try {

            // one() returns the single row of the group's partition, or null when the group has no
            // leader row, for example because it was never set, was deleted by relinquish, or
            // expired by TTL.
            Row row = client.execute(GET_CURRENT_LEADER_CQL, new Object[]{leaderElectionGroupName}).one();
            logger.debug("Cql: " + GET_CURRENT_LEADER_CQL + ", Group: " + leaderElectionGroupName + ", Result: " + row);

            // Column 0 is leaderId, the only column selected; a null result tells callers the
            // group currently has no leader.
            result = (row == null) ? null : row.getUUID(0);
        }
        catch (CassandraException e) {

            // The counter is bumped before wrapping and rethrowing, since the rethrow bypasses the
            // latency update below.
            getCurrentLeaderFailCount.inc();
            throw new LeaderElectionException("Error trying to get current leader of group: " + leaderElectionGroupName + ", reason: " + e.getMessage(), e);
        }

        getCurrentLeaderHistogram.update(timer.getCurrentNanoTime() - startTime);

        return result;
    }


    @Override
    public boolean tryAcquireLeadership() throws LeaderElectionException
    {
        boolean acquired;
        long startTime = timer.getCurrentNanoTime();

        try {

            Row row = client.execute(ACQUIRE_LEADERSHIP_CQL, new Object[]{leaderElectionGroupName, participantId, leaseDurationSecs}).one();
            // Column 0 of a lightweight-transaction result is the applied flag: true if this
            // insert created the row, false if a leader row already existed, even one naming this
            // same participant.
            acquired = row.getBool(0);
        }
        catch (CassandraException e) {
            tryAcquireLeadershipFailCount.inc();
            throw new LeaderElectionException("Error trying to acquire leadership of group: " + leaderElectionGroupName
                                                + ", ParticipantId: " + participantId + ", reason: " + e.getMessage(), e);
        }

        // Measured only after the call completed, so failed calls add nothing here.
        long timeTaken = timer.getCurrentNanoTime() - startTime;
        if (acquired) {
            didAcquireLeadershipHistogram.update(timeTaken);
        }
        else {
            didNotAcquireLeadershipHistogram.update(timeTaken);
        }


        return acquired;
    }


    @Override
    public boolean tryRenewLeadership() throws LeaderElectionException
    {
        boolean result;

        long startTime = timer.getCurrentNanoTime();

        try {

            Row row = client.execute(RENEW_LEADERSHIP_LEASE_CQL, new Object[]{leaseDurationSecs, participantId, leaderElectionGroupName, participantId}).one();
            logger.debug("Renew lease, CQL: " + RENEW_LEADERSHIP_LEASE_CQL + ", ParticipantId: " + participantId + ", Group: " + leaderElectionGroupName + ", Result: " + row + ", LeaseDurationSecs: " + leaseDurationSecs);

            // False when the stored leader is another participant or the row has already expired,
            // because the IF condition then fails and the lease is not extended.
            result = row.getBool(0);
        }
        catch (CassandraException e) {
            tryRenewLeadershipFailCount.inc();
            throw new LeaderElectionException("Error trying to renew leadership of group: " + leaderElectionGroupName
                                                + ", ParticipantId: " + participantId + ", reason: " + e.getMessage(), e);
        }

        // Renewal uses one histogram whether or not the update applied.
        tryRenewLeadershipHistogram.update(timer.getCurrentNanoTime() - startTime);

        return result;
    }


    @Override
    public boolean tryRelinquishLeadership() throws LeaderElectionException
    {
        boolean relinquished;

        long startTime = timer.getCurrentNanoTime();

        try {

            Row row = client.execute(RELINQUISH_LEADERSHIP_CQL, new Object[]{leaderElectionGroupName, participantId}).one();
            // False when the row is absent or names another participant, in which case nothing is
            // deleted.
            relinquished = row.getBool(0);
        }
        catch (CassandraException e) {
            tryRelinquishLeadershipFailCount.inc();
            throw new LeaderElectionException("Error trying to relinquish leadership of group: " + leaderElectionGroupName
                                                + ", ParticipantId: " + participantId + ", reason: " + e.getMessage(), e);
        }

        long timeTaken = timer.getCurrentNanoTime() - startTime;
        if (relinquished) {
            didRelinquishLeadershipHistogram.update(timeTaken);
        }
        else {
            didNotRelinquishLeadershipHistogram.update(timeTaken);
        }

        return relinquished;
    }

}
