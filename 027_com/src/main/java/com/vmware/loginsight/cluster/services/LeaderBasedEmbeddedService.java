package com.vmware.loginsight.cluster.services;

import com.vmware.loginsight.cluster.LeadershipGroup;
import com.vmware.loginsight.services.EmbeddedService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for a service that works only on one member of the cluster at any one time.  The service
 * will receive notifications of when a new leader is to be designated with args indicating that
 * the local node is now the leader - or is no longer the leader.
 * 
 *
 */
public abstract class LeaderBasedEmbeddedService extends EmbeddedService {
    /**
     * Starts false, so a node acts as a non-leader until the first update arrives.
     */
    private AtomicBoolean isLeader = new AtomicBoolean(false);

    protected LeaderBasedEmbeddedService(String name) {
        super(name);
    }
    
    
    /**
     * Returns true if the current node is leader, else false
     */
    protected boolean isLeader() {
        return isLeader.get();
    }
    
    /**
     * Invoked when a change is triggered by the LeadershipService in leadership status of any of the
     * nodes present in the cluster
     * If a new leader is elected, the concrete sub-class's leadershipStatusUpdated implementation is invoked
     * with argument true otherwise argument is false. 
     */
    public void onLeadershipUpdate(boolean isLeader) {
        // The flag is set before the callback so that isLeader() called inside
        // leadershipStatusUpdated already reports the new status.
        this.isLeader.set(isLeader);
        leadershipStatusUpdated(isLeader);
    } 
    

    /**
     * When an election/leader change is triggered by LeadershipService this callback is invoked.
     * Arguments indicates whether current instance is the elected leader or not. 
     */
    protected abstract void leadershipStatusUpdated(boolean isLeader);
    
    /**
     * Each implementation of leader based embedded service can override this method to provide the leadership group Id.
     * By default, all the leader based embedded services join the DEFAULT_LEADERSHIP_GROUP.
     */
    public String getLeadershipGroup() {
        return LeadershipGroup.DEFAULT_LEADERSHIP_GROUP.getGroupName();
    }


    
}
