/*
 * Primitive leadership steps: look up the current leader, and try to acquire, renew or relinquish
 * leadership, each reporting success as a boolean.
 */
package com.vmware.loginsight.election;

import java.util.UUID;

public interface ILeaderElectionActionsExecutor {
    UUID getCurrentLeader() throws LeaderElectionException;
    boolean tryAcquireLeadership() throws LeaderElectionException;
    boolean tryRenewLeadership() throws LeaderElectionException;
    boolean tryRelinquishLeadership() throws LeaderElectionException;
}
