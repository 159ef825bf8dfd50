/*
 * Holds data about a load balancer leader node: a host name and token fixed at construction, plus
 * a leadership acquisition time and an HA IP ownership flag that setters can update later.
 */
package com.vmware.loginsight.loadbalancer;

/**
 * POJO class for Load Balancer leader node information
 * 
 */
public class LoadBalancerLeaderNodeInfo {
	private final String hostName;
	private final String token;
	private long leadershipAcquiredTime;
	private boolean ownsHaIp;

	public LoadBalancerLeaderNodeInfo(String hostName, String token) {
		// The acquisition time starts at 0 and HA IP ownership starts at false until the setters
		// are called.
		this.leadershipAcquiredTime = 0;
		this.ownsHaIp = false;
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

	public boolean getOwnsHaIp() {
		return ownsHaIp;
	}

	public void setOwnsHaIp(boolean ownsHaIp) {
		this.ownsHaIp = ownsHaIp;
	}
	
	@Override
	public String toString() {
		return "[hostName=" + hostName + ", token=" + token + ", leadershipAcquiredTime="
				+ leadershipAcquiredTime + ", ownsHaIp=" + ownsHaIp + "]";
	}
}
