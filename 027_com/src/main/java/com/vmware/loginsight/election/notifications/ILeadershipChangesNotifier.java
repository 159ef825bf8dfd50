/*
 * Contract for registering a service to be told whether this node leads its group.
 */
package com.vmware.loginsight.election.notifications;

import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;

public interface ILeadershipChangesNotifier {

    void addLeaderBasedEmbeddedService(LeaderBasedEmbeddedService handler);

}
