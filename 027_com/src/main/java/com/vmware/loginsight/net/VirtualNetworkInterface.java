/*
 * Binds and unbinds a floating IP on a Linux host by running the system ip, ifconfig, route and
 * arping tools as child processes, then checks the result through java.net.NetworkInterface. IPv6
 * addresses go straight onto the base interface, while IPv4 addresses go onto a named alias
 * interface with a host route. Each takeover and release runs its commands first and then calls
 * isBoundVirtualIp, throwing NetworkInterfaceException when the address state is not the one
 * expected. The static lookup methods read the live interface addresses and need no instance.
 */
package com.vmware.loginsight.net;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.processing.ProcessCommandExecutor;
import com.vmware.loginsight.processing.ProcessCommandResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.logging.log4j.Logger;

public class VirtualNetworkInterface implements IVirtualNetworkInterface {
    private static final Logger logger = CustomLogger.getLogger(VirtualNetworkInterface.class);

    private static final String IFCONFIG = "/sbin/ifconfig";
    private static final String ROUTE = "/sbin/route";
    private static final String ARPING = "/sbin/arping";
    private static final String IP = "/sbin/ip";

    private final static String LOOPBACK = "lo";

    /**
     * Base device: carries IPv6 addresses directly and is the device ARP announcements go out on.
     */
    private final String iface;
    /**
     * Alias interface name, used only for IPv4 addresses; IPv6 paths ignore it.
     */
    private final String virtualIface;

    public VirtualNetworkInterface(String iface, String virtualIface) {
        this.iface = iface;
        this.virtualIface = virtualIface;
    }

    @Override
    public void takeOverVirtualIp(String ip) throws NetworkInterfaceException {
        // preferred_lft 0 marks the IPv6 address as deprecated, so the kernel does not pick it as
        // a source address for outgoing traffic. A /128 host route is also added for it.
        if (InetAddressValidator.getInstance().isValidInet6Address(ip)) {
            execute(CollectionUtils.list(IP, "address", "add", ip + "/64", "dev", iface, "preferred_lft", "0"));
            execute(CollectionUtils.list(IP, "route", "add", ip + "/128", "proto", "kernel", "dev", iface));

            // Command results are not inspected, so this lookup is the only check that the
            // takeover worked. On failure it throws before any ARP setting or announcement
            // happens.
            if (!isBoundVirtualIp(ip)) {
                throw new NetworkInterfaceException("Unable to successfully takeover, IP is not bound" +
                                                    suffix(iface, ip));
            }
            logger.info("Successfully took over virtual IP " + suffix(iface, ip));
        } else {
            // Netmask 0xffffffff is a /32 host mask and the broadcast equals the IP itself, so the
            // alias covers only this single address.
            execute(
                    CollectionUtils.list(IFCONFIG, virtualIface, ip, "broadcast", ip, "netmask", "0xffffffff", "up"));
            execute(CollectionUtils.list(ROUTE, "add", "-host", ip, "dev", virtualIface));

            if (!isBoundVirtualIp(ip)) {
                throw new NetworkInterfaceException(
                        "Unable to successfully takeover, " + "virtual interface/IP does not exists" +
                        suffix(iface, virtualIface, ip));
            }

            logger.info("Disable ARP for '" + iface + "' and '" + LOOPBACK + "' on the director.");
            // arp_ignore=1 makes the kernel answer ARP only for addresses on the receiving
            // interface, and arp_announce=2 makes it use the best local source address. Both are
            // set on the base device, loopback and all. Write failures are only logged, so the
            // takeover still goes ahead.
            writeToFile("1", "/proc/sys/net/ipv4/conf/" + iface + "/arp_ignore");
            writeToFile("2", "/proc/sys/net/ipv4/conf/" + iface + "/arp_announce");
            writeToFile("1", "/proc/sys/net/ipv4/conf/lo/arp_ignore");
            writeToFile("2", "/proc/sys/net/ipv4/conf/lo/arp_announce");
            writeToFile("1", "/proc/sys/net/ipv4/conf/all/arp_ignore");
            writeToFile("2", "/proc/sys/net/ipv4/conf/all/arp_announce");

            logger.info("Successfully took over virtual IP " + suffix(iface, virtualIface, ip));
        }
        // Runs on both branches after a successful bind, but it has an effect only for IPv4.
        sendNeighborDiscovery(ip);
    }

    @Override
    public void sendNeighborDiscovery(String ip) throws NetworkInterfaceException {
        // Four unsolicited ARP replies (-A) tell neighbours that this host now has the IPv4
        // address. IPv6 addresses are skipped and nothing is sent.
        if (!InetAddressValidator.getInstance().isValidInet6Address(ip)) {
            execute(CollectionUtils.list(ARPING, "-c", "4", "-A", "-I", iface, ip));
        }
    }

    @Override
    public void releaseVirtualIp(String ip) throws NetworkInterfaceException {
        if (InetAddressValidator.getInstance().isValidInet6Address(ip)) {
            // The host route is removed before the address, the reverse of the takeover order.
            execute(CollectionUtils.list(IP, "route", "del", ip + "/128", "dev", iface));
            execute(CollectionUtils.list(IP, "address", "del", ip + "/64", "dev", iface));

            if (isBoundVirtualIp(ip)) {
                throw new NetworkInterfaceException("Unable to successfully release, IP is still bound" +
                                                    suffix(iface, ip));
            }
            logger.info("Successfully released virtual IP " + suffix(iface, ip));
        } else {
            // Deleting the route before bringing the alias down; once the alias is down, the check
            // below expects the address to be gone.
            execute(CollectionUtils.list(ROUTE, "del", ip));
            execute(CollectionUtils.list(IFCONFIG, virtualIface, "down"));

            if (isBoundVirtualIp(ip)) {
                throw new NetworkInterfaceException(
                        "Unable to successfully release, virtual interface still exists" +
                                suffix(iface, virtualIface, ip));
            }

            // Writes the same ARP sysctl values as the IPv4 takeover path.
            logger.info("Disable ARP for '" + iface + "' and '" + LOOPBACK + "' on real servers.");
            writeToFile("1", "/proc/sys/net/ipv4/conf/" + iface + "/arp_ignore");
            writeToFile("2", "/proc/sys/net/ipv4/conf/" + iface + "/arp_announce");
            writeToFile("1", "/proc/sys/net/ipv4/conf/lo/arp_ignore");
            writeToFile("2", "/proc/sys/net/ipv4/conf/lo/arp_announce");
            writeToFile("1", "/proc/sys/net/ipv4/conf/all/arp_ignore");
            writeToFile("2", "/proc/sys/net/ipv4/conf/all/arp_announce");

            logger.info("Successfully released virtual IP " + suffix(iface, virtualIface, ip));
        }
    }

    @Override
    public boolean isVirtualIpAvailable(String ip) throws NetworkInterfaceException {
        try {
            // Any IOException becomes a NetworkInterfaceException carrying only its message.
            return NetUtils.isIpAvailable(ip, iface);
        } catch (IOException e) {
            throw new NetworkInterfaceException(e.getMessage());
        }
    }

    public static boolean isBoundVirtualIp(String iface, String virtualIface, String ip)
            throws NetworkInterfaceException {
        InetAddress address;
        try {
            // An IP literal is parsed as given; other strings go through name resolution.
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            return false;
        }

        final String secondaryIFace;
        if (InetAddressValidator.getInstance().isValidInet6Address(ip)) {
            secondaryIFace = iface;
        } else {
            secondaryIFace = virtualIface;
        }


        List<InetAddress> ownedIps = getCreatedVirtualIpAddress(iface, secondaryIFace, true);
        return ownedIps != null ? ownedIps.contains(address) : false;
    }

    @Override
    public boolean isBoundVirtualIp(String ip) throws NetworkInterfaceException {
        return isBoundVirtualIp(iface, virtualIface, ip);
    }

    /**
     * Filters the name/address pairs down to those whose interface name equals virtualIface,
     * ignoring case. The flag decides whether a missing base interface throws or gives an empty
     * list. A present interface with no matching addresses also gives an empty list.
     */
    public static List<InetAddress> getCreatedVirtualIpAddress(String iface, String virtualIface,
                                                               boolean throwOnIfaceNotFound)
            throws NetworkInterfaceException {
        List<InetAddress> ownedIps = new ArrayList<InetAddress>();
        List<Pair<String, InetAddress>> owned = getVirtualIpAddressesOwned(iface);
        if (owned == null) {
            if (throwOnIfaceNotFound) {
                throw new NetworkInterfaceException("No interface found, name: " + iface);
            } else {
                return ownedIps;
            }
        }
        for (Pair<String, InetAddress> ownedEntry : owned) {
            if (ownedEntry.getFirst().equalsIgnoreCase(virtualIface)) {
                ownedIps.add(ownedEntry.getSecond());
            }
        }
        return ownedIps;

    }

    /**
     * Returns false, rather than throwing, when the base interface does not exist. Only a
     * SocketException from the lookup is rethrown.
     */
    public static boolean hasVirtualInterface(String iface, String virtualIface) throws NetworkInterfaceException {
        NetworkInterface netIface;
        try {
            netIface = NetworkInterface.getByName(iface);
            if (netIface == null) {
                return false;
            }
        } catch (SocketException e) {
            throw new NetworkInterfaceException("Error trying to get network interface, name: " + iface + ", Reason: " +
                                                e, e);
        }
        Enumeration<NetworkInterface> virtualNetIfaces = netIface.getSubInterfaces();
        for (NetworkInterface virtualNetIface : Collections.list(virtualNetIfaces)) {
            if (virtualIface.equalsIgnoreCase(virtualNetIface.getDisplayName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the base interface is absent, and a list, possibly empty, when it exists.
     * That null is how getCreatedVirtualIpAddress tells the two cases apart.
     */
    private static List<Pair<String, InetAddress>> getVirtualIpAddressesOwned(String iface)
            throws NetworkInterfaceException {
        NetworkInterface netIface;
        try {
            netIface = NetworkInterface.getByName(iface);
            if (netIface == null) {
                return null;
            }
        } catch (SocketException e) {
            throw new NetworkInterfaceException("Error trying to get network interface, name: " + iface + ", Reason: " +
                                                e, e);
        }

        List<Pair<String, InetAddress>> intFaceAndAddrs = new ArrayList<Pair<String, InetAddress>>();

        Enumeration<InetAddress> ownAddresses = netIface.getInetAddresses();
        for (InetAddress address : Collections.list(ownAddresses)) {
            // Base interface addresses are tagged with the base interface's own display name.
            intFaceAndAddrs.add(new Pair<String, InetAddress>(netIface.getDisplayName(), address));
        }

        Enumeration<NetworkInterface> virtualNetIfaces = netIface.getSubInterfaces();
        // Each sub-interface's addresses are tagged with that sub-interface's name, so callers can
        // select one alias.
        for (NetworkInterface virtualNetIface : Collections.list(virtualNetIfaces)) {
            Enumeration<InetAddress> addresses = virtualNetIface.getInetAddresses();
            for (InetAddress address : Collections.list(addresses)) {
                intFaceAndAddrs.add(new Pair<String, InetAddress>(virtualNetIface.getDisplayName(), address));
            }
        }

        return intFaceAndAddrs;
    }

    /**
     * Turns an IOException from launching the process into the checked exception. Callers ignore
     * the returned result.
     */
    private ProcessCommandResult execute(List<String> options) throws NetworkInterfaceException {
        try {
            return ProcessCommandExecutor.execute(options);
        } catch (IOException e) {
            throw new NetworkInterfaceException("Error executing command", e);
        }
    }

    /**
     * Produces the context tail appended to log and exception text. It starts with ", " so it can
     * follow a message directly.
     */
    private String suffix(String iface, String ip) {
        return ", Interface: " + iface + ", VirtualIP: " + ip;
    }

    private String suffix(String iface, String virtualIface, String ip) {
        return ", Interface: " + iface + ", VirtualInterface: " + virtualIface + ", VirtualIP: " + ip;
    }

    /**
     * Writes text to a procfs setting encoded as UTF-8. A missing file or encoding error is logged
     * and not rethrown.
     */
    private void writeToFile(String text, String file) {
        try {
            PrintWriter writer = new PrintWriter(file, "UTF-8");
            writer.write(text);
            writer.close();
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            logger.error("Unable to write to file", e);
        }
    }

}
