/*
 * Builds two participants, each with its own CassandraClient and timer but sharing one group name.
 * It drives their execute calls by hand in a fixed order and checks who leads after each round.
 * The order decides the outcome: whichever participant executes first in a round with no leader
 * takes the lead. The other one then reads that leader's UUID. Event handlers are mocks, verified
 * at the end for the relinquish and the acquire.
 */
package com.vmware.loginsight.election.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.ConsistencyLevel;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.config.LeaderElectionConfig;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.election.ILeaderElectionEventHandler;
import com.vmware.loginsight.time.SystemTimer;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Two participants of one group elect a leader through the election keyspace of the Cassandra node
 * that .ci/run starts on loopback; when the leader relinquishes, the other one takes over.
 */
public class PullBasedLeaderElectionCassandraTest {

    @BeforeClass
    public static void migrate() throws Exception {
        // Creates the schema before any participant connects.
        RBACUserDAOCassandraTest.migrate();
    }

    private static PullBasedLeaderElection participant(String group, UUID id, ILeaderElectionEventHandler handler) {
        // Uses the election keyspace at QUORUM consistency.
        CassandraClient client = new CassandraClient(LeaderElectionConfig.DEFAULT_KEYSPACE, ConsistencyLevel.QUORUM, CassandraUtil.instance());
        SystemTimer timer = new SystemTimer();
        return new PullBasedLeaderElection(new CassandraCqLeaderElectionActionsExecutor(client, group, id, 30, timer),
                handler, group, id, 30000, 10000, timer);
    }

    @Test
    public void oneLeadsTheOtherFollowsAndTakesOverWhenLeaderRelinquishes() throws Exception {
        // A random group, so leadership left over from earlier runs cannot interfere.
        String group = "test-group-" + UUID.randomUUID();
        UUID firstId = UUID.randomUUID();
        UUID secondId = UUID.randomUUID();
        ILeaderElectionEventHandler firstHandler = Mockito.mock(ILeaderElectionEventHandler.class);
        ILeaderElectionEventHandler secondHandler = Mockito.mock(ILeaderElectionEventHandler.class);
        PullBasedLeaderElection first = participant(group, firstId, firstHandler);
        PullBasedLeaderElection second = participant(group, secondId, secondHandler);

        // first runs before second, so first claims the empty group.
        first.execute();
        second.execute();
        assertTrue(first.getIsLeader());
        assertFalse(second.getIsLeader());
        // The follower learns the leader's UUID from its own execute.
        assertEquals(firstId, second.getCurrentLeaderUuid());

        // first gives up leadership.
        first.relinquishLeadership();
        // second runs before first this time, so second claims the now free group.
        second.execute();
        // first's next round only observes the new leader.
        first.execute();
        assertTrue(second.getIsLeader());
        assertFalse(first.getIsLeader());
        assertEquals(secondId, first.getCurrentLeaderUuid());
        // Each handler got its own event for this group.
        Mockito.verify(firstHandler).onLeadershipRelinquished(group);
        Mockito.verify(secondHandler).onLeadershipAcquired(group);
    }
}
