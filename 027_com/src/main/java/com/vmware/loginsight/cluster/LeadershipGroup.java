package com.vmware.loginsight.cluster;

/**
 * Enum of a leadership groups for the Leader election singleton service.  We should have only one leader in the group.
 * 
 *
 */
public enum LeadershipGroup {
    /**
     * The group name is the key for the election, and services that report the same name share one
     * leader.
     */
    DEFAULT_LEADERSHIP_GROUP("defaultLeadersGroup");
    private String groupName;
    
    private LeadershipGroup(String groupName) {
        this.groupName = groupName;
    }
    
    public String getGroupName() {
        return groupName;
    }
    
}
