/*
 * Answers getIsActive from public fields that a caller sets beforehand, and throws
 * UnsupportedOperationException for every other LoadBalancerService call. Flags shape the answer:
 * throwError makes the call fail with TException, failed marks the response unsuccessful with an
 * error text, and oldVersion leaves out the leadership time and the HA IP ownership map.
 * MockLoadBalancerClientFactory fills in host when it creates the client.
 */
package com.vmware.loginsight.loadbalancer;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;

public class MockLoadBalancerClient implements LoadBalancerService.Iface {

    public boolean isActive = false;

    public String host;
    public String token;
    /**
     * Keys are HA IPs; entries are copied into the response only when oldVersion is false, and
     * each is reported false while isActive is false.
     */
    public Map<String, Boolean> ownsHaIpsMap = new HashMap<>();
    /**
     * Reported only while isActive is true and oldVersion is false; an inactive client reports -1
     * instead.
     */
    public long leadershipAcquiredTime = 0L;

    public boolean throwError = false;
    public boolean failed = false;
    public boolean oldVersion = false;

    @Override
    public GetIsActiveResponse getIsActive(GetIsActiveRequest request) throws TException {
        // Checked before anything else, so no response is built when it is set.
        if (this.throwError) {
            throw new TException("Configured to fail");
        }

        // success is the negation of failed; host, token and isActive are passed through as they
        // stand.
        GetIsActiveResponse resp = new GetIsActiveResponse().setSuccess(!this.failed).setHostName(this.host).setToken
                (this.token).setIsActive(this.isActive);
        if (!this.oldVersion) {
            resp.setLeadershipAcquiredTime(this.isActive ? this.leadershipAcquiredTime : -1);
            for (Map.Entry<String, Boolean> entry : this.ownsHaIpsMap.entrySet()) {
                // Example: isActive false and ownsHaIpsMap {ipA: true} gives {ipA: false} in the
                // response; with isActive true it gives {ipA: true}.
                resp.putToOwnsHaIpsMap(entry.getKey(), this.isActive ? entry.getValue() : false);
            }
        }

        if (this.failed) {
            // The error text comes with success false; the other fields are still filled in.
            resp.setError("Error");
        }

        return resp;
    }

    @Override
    public GetIsSuspendedResponse getIsSuspended(GetIsSuspendedRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public SuspendResponse suspend(SuspendRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResumeResponse resume(ResumeRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetVirtualServicesResponse getVirtualServices(GetVirtualServicesRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetActiveRealServersResponse getActiveRealServers(GetActiveRealServersRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetLoadStatsResponse getLoadStats(GetLoadStatsRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetLoadRateStatsResponse getLoadRateStats(GetLoadRateStatsRequest request) throws TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetClusterLeaderResponse getClusterLeader(GetClusterLeaderRequest request) throws TException {
        throw new UnsupportedOperationException();
    }
}
