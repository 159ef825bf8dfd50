/*
 * Carries out one participant's leader-election steps for a named group against a Cassandra
 * "leaders" table holding at most one row per group. Acquire, renew and relinquish are conditional
 * statements, so the database decides which participant wins. Each row carries a TTL of
 * leaseDurationSecs, so leadership lapses unless it is renewed in time. Every call is timed with
 * the virtual timer into a per-group histogram; a CassandraException increments a failure counter
 * and is rethrown as LeaderElectionException.
 */
package com.vmware.loginsight.election.cassandra;

import com.datastax.oss.driver.api.core.cql.Row;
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

public class CassandraCqLeaderElectionActionsExecutor implements ILeaderElectionActionsExecutor {

    private static final Logger logger = CustomLogger.getLogger(CassandraCqLeaderElectionActionsExecutor.class);

    private static final String LEADERS_TABLE = "leaders";
    private static final String ID_COLUMN_NAME = "leaderId";
    private static final String GROUP_COLUMN_NAME = "group";

    /**
     * IF NOT EXISTS makes this a conditional insert, so it writes only when the group has no row.
     * With a lease of 30 seconds the row disappears 30 seconds after the write unless renewed, and
     * another participant's insert can then succeed.
     */
    private static final String ACQUIRE_LEADERSHIP_CQL =
            "INSERT INTO " + LEADERS_TABLE
            + " (" + GROUP_COLUMN_NAME + ", " + ID_COLUMN_NAME + ")"
            + " VALUES (?, ?) IF NOT EXISTS USING TTL ?";

    /**
     * Reads the current holder's id for a group; no row means the group has no leader or the last
     * lease has expired.
     */
    private static final String GET_CURRENT_LEADER_CQL =
            "SELECT " + ID_COLUMN_NAME + " FROM " + LEADERS_TABLE + " WHERE " + GROUP_COLUMN_NAME + " = ?";

    /**
     * Rewrites the same id with a fresh TTL, but only if the stored id is this participant's. If
     * the row has expired or belongs to someone else, the condition fails and nothing is written.
     */
    private static final String RENEW_LEADERSHIP_LEASE_CQL =
            "UPDATE " + LEADERS_TABLE
            + " USING TTL ?"
            + " SET " + ID_COLUMN_NAME + " = ?"
            + " WHERE " + GROUP_COLUMN_NAME + " = ?"
            + " IF " + ID_COLUMN_NAME + " = ?";

    /**
     * The condition keeps a participant from deleting a row that another participant now holds.
     */
    private static final String RELINQUISH_LEADERSHIP_CQL =
                    "DELETE FROM " + LEADERS_TABLE
                    + " WHERE " + GROUP_COLUMN_NAME + " = ?"
                    + " IF " + ID_COLUMN_NAME + " = ?";

    private final CassandraClient client;
    private final String leaderElectionGroupName;
    /**
     * Both the value written as leader and the value compared in the renew and relinquish
     * conditions.
     */
    private final UUID participantId;
    private final int leaseDurationSecs;
    private final IVirtualTimer timer;

    /**
     * Durations are nanosecond differences from the timer; acquire and relinquish are split by
     * outcome, so a win and a loss are measured apart.
     */
    private final Histogram getCurrentLeaderHistogram;
    private final Histogram tryRenewLeadershipHistogram;
    private final Histogram didAcquireLeadershipHistogram;
    private final Histogram didNotAcquireLeadershipHistogram;
    private final Histogram didRelinquishLeadershipHistogram;
    private final Histogram didNotRelinquishLeadershipHistogram;

    /**
     * Incremented only when the database call throws, just before the exception is rethrown; an
     * operation that ran but returned false counts as a success here.
     */
    private final Counter getCurrentLeaderFailCount;
    private final Counter tryRenewLeadershipFailCount;
    private final Counter tryAcquireLeadershipFailCount;
    private final Counter tryRelinquishLeadershipFailCount;

    public CassandraCqLeaderElectionActionsExecutor(
            CassandraClient client,
            String leaderElectionGroupName,
            UUID participantId,
            int leaseDurationSecs,
            IVirtualTimer timer
    ) {
        this.client = client;
        this.leaderElectionGroupName = leaderElectionGroupName;
        this.participantId = participantId;
        this.leaseDurationSecs = leaseDurationSecs;
        this.timer = timer;

        // Metric names are scoped by the group name, so executors for different groups keep
        // separate statistics.
        getCurrentLeaderHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "get-current-leader-op-histogram");
        tryRenewLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "try-renew-leadership-histogram");
        didAcquireLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "did-acquire-leadership-histogram");
        didNotAcquireLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "did-not-acquire-leadership-histogram");
        didRelinquishLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "did-relinquish-leadership-histogram");
        didNotRelinquishLeadershipHistogram = LeaderElectionStats.createHistogram(leaderElectionGroupName, "did-not-relinquish-leadership-histogram");

        getCurrentLeaderFailCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "get-current-leader-fail-count");
        tryRenewLeadershipFailCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "try-renew-leadership-fail-count");
        tryAcquireLeadershipFailCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "try-acquire-leadership-fail-count");
        tryRelinquishLeadershipFailCount = LeaderElectionStats.createCounter(leaderElectionGroupName, "try-relinquish-leadership-fail-count");
    }

    @Override
    public UUID getCurrentLeader() throws LeaderElectionException {
        long startTime = timer.getCurrentNanoTime();

        UUID result = null;
        try {
            // The driver's one() returns null when no row matches, which is handled below as no
            // leader.
            Row row = (Row) client.execute(GET_CURRENT_LEADER_CQL, leaderElectionGroupName).one();
            logger.debug("Cql: " +GET_CURRENT_LEADER_CQL +", Group: " + leaderElectionGroupName + ", Result: " + row);

            // Column 0 is the only selected column, leaderId.
            result = row == null ? null : row.getUuid(0);
        } catch (CassandraException e) {
            getCurrentLeaderFailCount.inc();
            throw new LeaderElectionException(
                    "Error trying to get current leader of group: " + leaderElectionGroupName
                    + ", reason: " + e.getMessage(), e);
        }

        // Reached only on success, so failed calls show up in the counter and not in the
        // histogram.
        getCurrentLeaderHistogram.update(timer.getCurrentNanoTime() - startTime);

        return result;
    }

    @Override
    public boolean tryAcquireLeadership() throws LeaderElectionException {
        long startTime = timer.getCurrentNanoTime();

        boolean acquired;
        try {
            // Bound values follow the placeholder order: group, then id, then TTL.
            Row row = (Row) client.execute(
                            ACQUIRE_LEADERSHIP_CQL,
                            leaderElectionGroupName,
                            participantId,
                            leaseDurationSecs).one();
            // A conditional statement's first result column is the applied flag; true means this
            // participant's row was inserted, false means some row already existed.
            acquired = row.getBool(0);
        } catch (CassandraException e) {
            tryAcquireLeadershipFailCount.inc();
            throw new LeaderElectionException(
                    "Error trying to acquire leadership of group: " + leaderElectionGroupName
                    + ", ParticipantId: " + participantId
                    + ", reason: " + e.getMessage(), e);
        }

        long timeTaken = timer.getCurrentNanoTime() - startTime;
        if (acquired) {
            didAcquireLeadershipHistogram.update(timeTaken);
        } else {
            didNotAcquireLeadershipHistogram.update(timeTaken);
        }

        return acquired;
    }

    @Override
    public boolean tryRenewLeadership() throws LeaderElectionException {
        long startTime = timer.getCurrentNanoTime();

        boolean result;
        try {
            // participantId is bound twice, once as the value written and once as the id the
            // condition compares against.
            Row row = (Row) client.execute(
                    RENEW_LEADERSHIP_LEASE_CQL,
                    leaseDurationSecs,
                    participantId,
                    leaderElectionGroupName,
                    participantId).one();
            logger.debug(
                    "Renew lease, CQL: " +RENEW_LEADERSHIP_LEASE_CQL + ", ParticipantId: " + participantId +
                    ", Group: " + leaderElectionGroupName + ", Result: " + row +
                    ", LeaseDurationSecs: " +leaseDurationSecs);
            // False when another participant holds the group or the row has expired, meaning this
            // participant is no longer leader.
            result = row.getBool(0);
        } catch (CassandraException e) {
            tryRenewLeadershipFailCount.inc();
            throw new LeaderElectionException(
                    "Error trying to renew leadership of group: " + leaderElectionGroupName
                    + ", ParticipantId: " + participantId
                    + ", reason: " + e.getMessage(), e);
        }

        tryRenewLeadershipHistogram.update(timer.getCurrentNanoTime() - startTime);

        return result;
    }

    @Override
    public boolean tryRelinquishLeadership() throws LeaderElectionException {
        long startTime = timer.getCurrentNanoTime();

        boolean relinquished;
        try {
            Row row = (Row) client.execute(
                    RELINQUISH_LEADERSHIP_CQL,
                    leaderElectionGroupName,
                    participantId
            ).one();
            // False when the stored id differs from this participant's or no row exists.
            relinquished = row.getBool(0);
        } catch (CassandraException e) {
            tryRelinquishLeadershipFailCount.inc();
            throw new LeaderElectionException(
                    "Error trying to relinquish leadership of group: " + leaderElectionGroupName
                    + ", ParticipantId: " + participantId
                    + ", reason: " + e.getMessage(), e);
        }

        long timeTaken = timer.getCurrentNanoTime() - startTime;
        if (relinquished) {
            didRelinquishLeadershipHistogram.update(timeTaken);
        } else {
            didNotRelinquishLeadershipHistogram.update(timeTaken);
        }

        return relinquished;
    }
}
