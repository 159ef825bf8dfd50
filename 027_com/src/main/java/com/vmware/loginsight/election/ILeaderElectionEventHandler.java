/*
 * Callbacks for gaining and giving up leadership, each passed an executerUri string.
 */
package com.vmware.loginsight.election;

public interface ILeaderElectionEventHandler {
    void onLeadershipAcquired(String executerUri);
    void onLeadershipRelinquished(String executerUri);
}
