/*
 * Test double service that counts leader and non-leader notifications and keeps the last status it
 * received. Its group name is a public field, so tests can place it in any group. When a MockTimer
 * is attached, each notification moves that timer forward by 2000, more than the election
 * notifier's 1000 limit, so the slow-handler warning is reached.
 */
package com.vmware.loginsight.election.notifications;

import com.vmware.loginsight.cluster.LeadershipGroup;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.time.MockTimer;

public class MockClusterLeadershipUpdatesHandler extends LeaderBasedEmbeddedService {

    public int onLeaderCount;
    public int onNotLeaderCount;
    public boolean isLeader;
    /**
     * Starts in the default leadership group until a test assigns a different name.
     */
    public String groupName = LeadershipGroup.DEFAULT_LEADERSHIP_GROUP.getGroupName();
    public MockTimer timer;

    public MockClusterLeadershipUpdatesHandler() {
        super(MockClusterLeadershipUpdatesHandler.class.getName());
    }

    @Override
    public String getLeadershipGroup() {
        return groupName;
    }

    /**
     * The lifecycle hooks do nothing, so only the leadership callbacks change this object's state.
     */
    @Override protected void configureItself() throws ConfigurationException {

    }

    @Override protected void start(ServiceRegistryClient registry) throws Exception {

    }

    @Override protected void stop(ServiceRegistryClient registry) throws Exception {

    }

    /**
     * Resets only the two counters; isLeader keeps its last value.
     */
    public void clearStats() {
        onLeaderCount = 0;
        onNotLeaderCount = 0;
    }

    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        if (null != timer) {
            // The jump happens inside the callback, between the notifier's two timer reads, so the
            // measured duration is 2000.
            timer.currentTime += 2000;
        }
        this.isLeader = isLeader;
        if (isLeader) {
            onLeaderCount++;
        } else {
            onNotLeaderCount++;
        }
    }
}
