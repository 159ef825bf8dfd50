package com.vmware.loginsight.net;

/**
 * Simple interface for getting the takeover status of a certain virtual IP on the present instance.
 */
public interface IIPTakeoverStatusReader {

    /**
     * @return true if the present instance owns the IP
     */
    boolean getIsIpOwned();

    /**
     * @return the monitored or controlled IP address
     */
    String getIp();
}
