/*
 * Supplies details about the current cluster leader as a GetClusterLeaderResponse.
 */
package com.vmware.loginsight.loadbalancer;

public interface IClusterLeaderNodeStatusReader {
    GetClusterLeaderResponse getLeaderInfo();
}
