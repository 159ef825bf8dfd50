/*
 * Holds a leader's host name and token, fixed at construction, plus an acquisition time that can
 * be changed later.
 */
package com.vmware.loginsight.election;

public class LeaderNodeInfo {
    private final String hostName; 
    private final String token;
    /**
     * Starts at 0L and changes only through setLeadershipAcquiredTime.
     */
    private long leadershipAcquiredTime = 0L; 
    
    public LeaderNodeInfo(String hostName, String token) {
        this.hostName = hostName;
        this.token = token;
    }
    
    public String getHostName() {
        return hostName;
    }
    
    public String getToken() {
        return token;
    }
    
    public long getLeadershipAcquiredTime() {
        return leadershipAcquiredTime;
    }
    
    public void setLeadershipAcquiredTime(long leadershipAcquiredTime) {
        this.leadershipAcquiredTime = leadershipAcquiredTime;
    }

    @Override
    public String toString() {
        // Includes all three fields, for use in log lines.
        return "LeaderNodeInfo [hostName=" + hostName + ", token=" + token + ", leadershipAcquiredTime="
                + leadershipAcquiredTime + "]";
    }
}
