package com.vmware.loginsight.election.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.ConsistencyLevel;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.LeaderElectionConfig;
import com.vmware.loginsight.daemon.upgrade.UpgradeManager;
import com.vmware.loginsight.election.ILeaderElectionEventHandler;
import com.vmware.loginsight.time.SystemTimer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Stream;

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
        Path installRoot = Files.createTempDirectory("install");
        Path migrations = Paths.get("002_loginsight", "application", "etc", "migrations");
        try (Stream<Path> files = Files.walk(migrations)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = installRoot.resolve(Paths.get("application", "etc", "migrations")).resolve(migrations.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // The changelogs give each user a dashboard group from the default dashboard files of 027.
        for (String dashboards : new String[] {"default-user-dashboard.json", "default-shared-dashboard.json"}) {
            Files.copy(Paths.get("027_com", "application", "etc", dashboards), installRoot.resolve(Paths.get("application", "etc", dashboards)));
        }
        System.setProperty("LOGINSIGHT_HOME", installRoot.toString());
        FileManager.resetInstallationRootDirLocation(installRoot.toString());
        new File(installRoot.toFile(), "projects/cidata").mkdirs();
        CassandraUtil.instance().setCassandraConfig(new CassandraConfig());
        UpgradeManager.ensureCassandraUpToDate();
    }

    private static PullBasedLeaderElection participant(String group, UUID id, ILeaderElectionEventHandler handler) {
        CassandraClient client = new CassandraClient(LeaderElectionConfig.DEFAULT_KEYSPACE, ConsistencyLevel.QUORUM, CassandraUtil.instance());
        SystemTimer timer = new SystemTimer();
        return new PullBasedLeaderElection(new CassandraCqLeaderElectionActionsExecutor(client, group, id, 30, timer),
                handler, group, id, 30000, 10000, timer);
    }

    @Test
    public void oneLeadsTheOtherFollowsAndTakesOverWhenLeaderRelinquishes() throws Exception {
        String group = "test-group-" + UUID.randomUUID();
        UUID firstId = UUID.randomUUID();
        UUID secondId = UUID.randomUUID();
        ILeaderElectionEventHandler firstHandler = Mockito.mock(ILeaderElectionEventHandler.class);
        ILeaderElectionEventHandler secondHandler = Mockito.mock(ILeaderElectionEventHandler.class);
        PullBasedLeaderElection first = participant(group, firstId, firstHandler);
        PullBasedLeaderElection second = participant(group, secondId, secondHandler);

        first.execute();
        second.execute();
        assertTrue(first.getIsLeader());
        assertFalse(second.getIsLeader());
        assertEquals(firstId, second.getCurrentLeaderUuid());

        first.relinquishLeadership();
        second.execute();
        first.execute();
        assertTrue(second.getIsLeader());
        assertFalse(first.getIsLeader());
        assertEquals(secondId, first.getCurrentLeaderUuid());
        Mockito.verify(firstHandler).onLeadershipRelinquished(group);
        Mockito.verify(secondHandler).onLeadershipAcquired(group);
    }
}
