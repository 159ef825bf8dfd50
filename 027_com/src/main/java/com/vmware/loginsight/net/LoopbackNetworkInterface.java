/*
 * Binds and releases a virtual IP on the loopback device by running system commands and writing
 * kernel settings under /proc. A valid IPv6 address is added to or deleted from lo directly as a
 * /128 with ip, and duplicate address detection is turned off while it is bound. Any other string
 * goes through an alias interface lo:N set up with ifconfig, with ARP replies and announcements
 * restricted on the given Ethernet interface, on lo and on all. A nonzero exit code and a failed
 * file write are only logged; only an IOException from running a command becomes a
 * NetworkInterfaceException.
 */
package com.vmware.loginsight.net;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.processing.ProcessCommandExecutor;
import com.vmware.loginsight.processing.ProcessCommandResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.logging.log4j.Logger;

/**
 * Performs the necessary configuration to acquire secondary IPs on the loopback network interface.
 */
public class LoopbackNetworkInterface implements IVirtualNetworkInterface {
    private static final Logger logger = CustomLogger.getLogger(LoopbackNetworkInterface.class);

    private static final String IFCONFIG = "/sbin/ifconfig";
    private static final String IP = "/sbin/ip";
    private static final String LOOPBACK = "lo";

    private final String ethInterface;
    /**
     * Built from interfaceNumber, e.g. 2 gives "lo:2"; only the IPv4 path configures it.
     */
    private final String virtualIface;   // "lo:X"

    public LoopbackNetworkInterface(final String ethInterface, final int interfaceNumber) {
        this.ethInterface = ethInterface;
        this.virtualIface = LOOPBACK + ":" + interfaceNumber;
    }

    @Override
    public void takeOverVirtualIp(final String ip) throws NetworkInterfaceException {
        logger.info("Request to takeover IP on loopback interface: " + ip);

        // Only a valid IPv6 string takes this branch; every other string, valid IPv4 or not, goes
        // to ifconfig.
        if (InetAddressValidator.getInstance().isValidInet6Address(ip)) {
            // A /128 prefix covers exactly this one address.
            this.execute(CollectionUtils.list(IP, "address", "add", ip + "/128", "dev", LOOPBACK));

            logger.info("Disable duplicate address detection for " + LOOPBACK);
            // With dad_transmits and accept_dad at 0 the kernel runs no duplicate address
            // detection on lo, so the added address is not held back as tentative.
            this.writeToFile("0", "/proc/sys/net/ipv6/conf/" + LOOPBACK + "/dad_transmits");
            this.writeToFile("0", "/proc/sys/net/ipv6/conf/" + LOOPBACK + "/accept_dad");

            logger.info("Successfully added IP to loopback interface: " + LOOPBACK + " Virtual IP: " + ip);
        } else {
            // An existing alias is brought down first, then set up again with the new address
            // below.
            if (VirtualNetworkInterface.hasVirtualInterface(LOOPBACK, this.virtualIface)) {
                // make sure it is turned off
                this.execute(CollectionUtils.list(IFCONFIG, this.virtualIface, "down"));
            }

            logger.info("Disable ARP for '" + ethInterface + "' and '" + LOOPBACK + "' on the director.");
            // arp_ignore 1 answers ARP only for addresses on the receiving interface and
            // arp_announce 2 picks the best local source address, so the loopback IP is not
            // advertised through the Ethernet interface; the 'all' entries apply the same limits
            // across interfaces.
            this.writeToFile("1", "/proc/sys/net/ipv4/conf/" + ethInterface + "/arp_ignore");
            this.writeToFile("2", "/proc/sys/net/ipv4/conf/" + ethInterface + "/arp_announce");
            this.writeToFile("1", "/proc/sys/net/ipv4/conf/" + LOOPBACK + "/arp_ignore");
            this.writeToFile("2", "/proc/sys/net/ipv4/conf/" + LOOPBACK + "/arp_announce");
            this.writeToFile("1", "/proc/sys/net/ipv4/conf/all/arp_ignore");
            this.writeToFile("2", "/proc/sys/net/ipv4/conf/all/arp_announce");

            // Netmask 0xffffffff is a /32 and the broadcast is the address itself, so the alias
            // covers only this IP.
            this.execute(
                    CollectionUtils.list(
                            IFCONFIG,
                            this.virtualIface, ip,
                            "broadcast", ip,
                            "netmask", "0xffffffff",
                            "up"));

            logger.info("Successfully created virtual loopback interface: " + this.virtualIface +
                        " for Virtual IP: " + ip);

        }
    }

    @Override
    public void releaseVirtualIp(final String ip) throws NetworkInterfaceException {
        logger.info("Request to release IP on loopback interface: " + ip);

        if (InetAddressValidator.getInstance().isValidInet6Address(ip)) {
            // Releasing an unbound address throws rather than doing nothing; the callers in this
            // package check isBoundVirtualIp first.
            if (!this.isBoundVirtualIp(ip)) {
                throw new NetworkInterfaceException("Cannot release VIP because it is not currently bound, " +
                                                    "Interface: " + LOOPBACK + ", IP: " + ip);
            }

            this.execute(CollectionUtils.list(IP, "address", "del", ip + "/128", "dev", LOOPBACK));

            logger.info("Enable duplicate address detection for " + LOOPBACK);
            // Turns duplicate address detection back on for lo once the address is gone.
            this.writeToFile("1", "/proc/sys/net/ipv6/conf/" + LOOPBACK + "/dad_transmits");
            this.writeToFile("1", "/proc/sys/net/ipv6/conf/" + LOOPBACK + "/accept_dad");
        } else {
            if (!this.isBoundVirtualIp(ip)) {
                throw new NetworkInterfaceException("Cannot release VIP because it is not currently bound, " +
                                                    "Interface: " + this.virtualIface + ", IP: " + ip);
            }

            this.execute(CollectionUtils.list(IFCONFIG, this.virtualIface, "down"));

            // These are the same values takeover writes, so ARP stays restricted after the alias
            // is taken down.
            logger.info("Disable ARP for '" + this.ethInterface + "' and '" + LOOPBACK + "' on real servers.");
            this.writeToFile("1", "/proc/sys/net/ipv4/conf/" + this.ethInterface + "/arp_ignore");
            this.writeToFile("2", "/proc/sys/net/ipv4/conf/" + this.ethInterface + "/arp_announce");
            this.writeToFile("1", "/proc/sys/net/ipv4/conf/" + LOOPBACK + "/arp_ignore");
            this.writeToFile("2", "/proc/sys/net/ipv4/conf/" + LOOPBACK + "/arp_announce");
            this.writeToFile("1", "/proc/sys/net/ipv4/conf/all/arp_ignore");
            this.writeToFile("2", "/proc/sys/net/ipv4/conf/all/arp_announce");
        }
    }

    @Override
    public boolean isBoundVirtualIp(final String ip) throws NetworkInterfaceException {
        // IPv4 and IPv6 addresses are both checked through the shared helper, with lo and this
        // alias name.
        return VirtualNetworkInterface.isBoundVirtualIp(LOOPBACK, this.virtualIface, ip);
    }

    @Override
    public boolean isVirtualIpAvailable(final String ip) throws NetworkInterfaceException {
        // No check is made, so HighAvailabilityStaticIP given this interface always goes on to
        // takeover when the IP is not bound.
        return true;
    }

    @Override
    public void sendNeighborDiscovery(final String ip) throws NetworkInterfaceException {
        // no such thing here
    }

    /**
     * A nonzero exit code is logged and the result returned; no caller here reads the result, so
     * later steps still run after a failed command.
     */
    private ProcessCommandResult execute(List<String> options) throws NetworkInterfaceException {
        try {
            final ProcessCommandResult result = ProcessCommandExecutor.execute(options);
            if (result.exitCode != 0) {
                logger.error("Execute error: " + result.toString());
            }

            return result;
        } catch (IOException e) {
            throw new NetworkInterfaceException("Error executing command", e);
        }
    }

    private void writeToFile(String text, String file) {
        PrintWriter writer;
        try {
            // Creates or truncates the file and writes the text with no newline; a missing path is
            // logged and the caller carries on.
            writer = new PrintWriter(file, "UTF-8");
            writer.write(text);
            writer.close();
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            logger.error("Unable to write to file", e);
        }
    }
}
