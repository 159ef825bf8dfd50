/*
 * Replaces the system calls of VirtualNetworkInterface with in-memory state: at most one IP is
 * bound at a time, public flags make calls fail or report the IP unavailable, and counters record
 * availability checks, takeovers, releases and neighbor discovery sends. IP strings are compared
 * without regard to case. clearStats resets the counters but not the bound IP or the flags.
 */
package com.vmware.loginsight.net;

public class MockVirtualNetworkInterface extends VirtualNetworkInterface {
    public MockVirtualNetworkInterface(final String iface, final String virtualIface) {
        super(iface, virtualIface);
    }

    public boolean throwError = false;

    public boolean ipAvailable = true;

    public String ipBound = null;

    public int availableChecks = 0;
    public int releases = 0;
    public int takeOvers = 0;
    public int neighborDiscoveryCommands = 0;

    @Override
    public void takeOverVirtualIp(final String ip) throws NetworkInterfaceException {
        // Taking over a second IP first releases the held one, which also adds to releases; taking
        // over the held IP again throws.
        if (this.ipBound == null) {
            this.ipBound = ip;
        } else if (this.ipBound.equalsIgnoreCase(ip)) {
            throw new NetworkInterfaceException("IP is alredy bound");
        } else {
            this.releaseVirtualIp(this.ipBound);
            this.ipBound = ip;
        }

        // The failure check comes after the state change: with throwError set, ipBound is already
        // updated when the exception is thrown, and takeOvers is not incremented.
        if (this.throwError) {
            throw new NetworkInterfaceException("Configured to fail");
        }

        this.takeOvers++;

        // Each takeover also counts as one neighbor discovery command, so
        // neighborDiscoveryCommands includes takeovers.
        this.sendNeighborDiscovery(ip);
    }

    @Override
    public void releaseVirtualIp(final String ip) throws NetworkInterfaceException {
        if (this.ipBound.equalsIgnoreCase(ip)) {
            this.ipBound = null;
        } else {
            throw new NetworkInterfaceException("IP is not bound");
        }

        // As in takeover, ipBound is already null when this throws.
        if (this.throwError) {
            throw new NetworkInterfaceException("Configured to fail");
        }

        this.releases++;
    }

    public String getVirtualIpAddressBound() throws NetworkInterfaceException {
        return this.ipBound;
    }

    @Override
    public boolean isVirtualIpAvailable(final String ip) throws NetworkInterfaceException {
        // Counts every call, whether or not the IP is reported available.
        this.availableChecks++;
        return this.ipAvailable;
    }

    @Override
    public void sendNeighborDiscovery(String ip) throws NetworkInterfaceException {
        this.neighborDiscoveryCommands++;
    }

    public boolean isBoundVirtualIp(String boundIp) throws NetworkInterfaceException {
        return ipBound != null && ipBound.equalsIgnoreCase(boundIp);
    }

    public void clearStats() {
        this.releases = 0;
        this.takeOvers = 0;
        this.availableChecks = 0;
        this.neighborDiscoveryCommands = 0;
    }

}
