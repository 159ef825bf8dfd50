package com.vmware.loginsight.net;

/**
 * Interface used to provide ability to control the OS to acquire / release virtual IPs
 */
public interface IVirtualNetworkInterface {
    /**
     * @param ip The IP to bind to the interface.
     * @throws NetworkInterfaceException
     */
    void takeOverVirtualIp(String ip) throws NetworkInterfaceException;

    /**
     * @param ip The IP to be released from the interface.
     * @throws NetworkInterfaceException
     */
    void releaseVirtualIp(String ip) throws NetworkInterfaceException;

    /**
     * @return True if the virtual IP address is available, False if it is not available
     * (probably already bound on another machine
     * @throws NetworkInterfaceException When any networking problems occur
     */
    boolean isVirtualIpAvailable(String ip) throws NetworkInterfaceException;

    /**
     * Sends a neighbor discovery command so that other hosts on the LAN could update their
     * neighbor caches with the IP address.
     * @param ip The IP address
     * @throws NetworkInterfaceException When networking problems occur.
     */
    void sendNeighborDiscovery(String ip) throws NetworkInterfaceException;

    /**
     * @return True if the virtual IP is acquired and used as source/target IP on the interface.
     * @throws NetworkInterfaceException
     * @param ip The IP to be checked
     */
    boolean isBoundVirtualIp(String ip) throws NetworkInterfaceException;
}
