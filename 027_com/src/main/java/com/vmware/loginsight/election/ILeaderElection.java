/*
 * Reports whether this node leads and since when, names the current leader, and lets the node step
 * down.
 */
package com.vmware.loginsight.election;

import java.util.UUID;

public interface ILeaderElection {
    boolean getIsLeader();
    long getLeadershipAcquiredTime();

    void relinquishLeadership() throws LeaderElectionException;
    UUID getCurrentLeaderUuid() throws LeaderElectionException;
}
