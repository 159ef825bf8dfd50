package com.vmware.loginsight.commons;

import com.google.common.net.InetAddresses;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Addresses and URLs of this node and of others.
 */
public class NetUtils {

    public static final String LOCALHOST = "127.0.0.1";
    public static final String ANY_LOCAL = "0.0.0.0";

    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final int DEFAULT_HTTPS_PORT = 443;
    private static final int REACHABLE_TIMEOUT_MILLIS = 1000;

    // URLs. Hosts may be names or IP literals; an IPv6 literal is put in brackets. A path without a
    // leading slash gets one. No trailing slash is added.

    public static String httpURL(String host) throws MalformedURLException {
        return url(HTTP, host, -1, "");
    }

    public static String httpURL(String host, int port) throws MalformedURLException {
        return url(HTTP, host, port, "");
    }

    public static String httpURL(String host, int port, String path) throws MalformedURLException {
        return url(HTTP, host, port, path);
    }

    public static String httpsURL(String host) throws MalformedURLException {
        return url(HTTPS, host, -1, "");
    }

    public static String httpsURL(String host, int port) throws MalformedURLException {
        return url(HTTPS, host, port, "");
    }

    public static String httpsURL(String host, String path) throws MalformedURLException {
        return url(HTTPS, host, -1, path);
    }

    public static String httpsURL(String host, int port, String path) throws MalformedURLException {
        return url(HTTPS, host, port, path);
    }

    private static String url(String protocol, String host, int port, String path) throws MalformedURLException {
        if (StringUtils.empty(host)) {
            throw new MalformedURLException("No host given");
        }
        String file = StringUtils.safeString(path);
        if (!file.isEmpty() && !file.startsWith("/")) {
            file = "/" + file;
        }
        return new URL(protocol, stripBrackets(host.trim()), port, file).toString();
    }

    /**
     * The HTTPS URL of the web UI: the high availability address when it is enabled and set, else
     * the configured server name unless it is the placeholder, else this node's IP. With includePort
     * the web UI secure port is added unless it is 443; with trailingSlash the URL ends with "/".
     */
    public static String getLogInsightUrl(LogUiConfig uiConfig, LoadBalancerConfig lbConfig, boolean includePort,
                                          boolean trailingSlash) throws MalformedURLException {
        String host = null;
        if (lbConfig != null && lbConfig.getHighAvailabilityEnabled()) {
            host = lbConfig.getHighAvailabilityAddress();
        }
        if (StringUtils.empty(host) && !uiConfig.isDefaultServerName()) {
            host = uiConfig.getWebuiServerName();
        }
        if (StringUtils.empty(host)) {
            host = getIPForCurrentHost();
        }
        return getLogInsightUrl(uiConfig.getWebuiSecurePort(), host, includePort, trailingSlash);
    }

    /**
     * "https://HOST", then ":PORT" when includePort is set and the port is not 443, then "/" when
     * trailingSlash is set.
     */
    public static String getLogInsightUrl(int port, String host, boolean includePort, boolean trailingSlash)
            throws MalformedURLException {
        String url = httpsURL(host, includePort && port != DEFAULT_HTTPS_PORT ? port : -1);
        return trailingSlash ? url + "/" : url;
    }

    public static String getUrlForCurrentHost(LogUiConfig uiConfig, boolean includePort, boolean trailingSlash)
            throws MalformedURLException {
        return getUrlForCurrentHost(uiConfig, includePort, trailingSlash, false);
    }

    /**
     * The web UI URL of this node, by IP or, with useHostName, by its canonical host name.
     */
    public static String getUrlForCurrentHost(LogUiConfig uiConfig, boolean includePort, boolean trailingSlash,
                                              boolean useHostName) throws MalformedURLException {
        String host = getIPForCurrentHost();
        if (useHostName) {
            host = tryGetCanonicalHostName(host);
        }
        return getLogInsightUrl(uiConfig.getWebuiSecurePort(), host, includePort, trailingSlash);
    }

    /**
     * The URL without user info and query, so no secret reaches a log.
     */
    public static String urlToLog(URL url) {
        if (url == null) {
            return "null";
        }
        return url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + url.getPath();
    }

    // Addresses

    public static boolean isIPv4(String address) {
        return address != null && InetAddresses.isInetAddress(address)
                && InetAddresses.forString(address) instanceof Inet4Address;
    }

    public static boolean isIPv6(String address) {
        if (address == null) {
            return false;
        }
        String a = stripBrackets(address);
        return InetAddresses.isInetAddress(a) && InetAddresses.forString(a) instanceof Inet6Address;
    }

    /**
     * True when the JVM is told to prefer IPv6 addresses (java.net.preferIPv6Addresses).
     */
    public static boolean isIPv6Favored() {
        return Boolean.getBoolean("java.net.preferIPv6Addresses");
    }

    public static boolean ipAddressesAreOfSameFamily(InetAddress first, InetAddress second) {
        return (first instanceof Inet4Address && second instanceof Inet4Address)
                || (first instanceof Inet6Address && second instanceof Inet6Address);
    }

    /**
     * The shortest text form of an IP literal, e.g. "0:0:0:0:0:0:0:1" gives "::1". Anything else
     * is returned unchanged.
     */
    public static String canonicalizeIp(String ip) {
        if (ip == null) {
            return null;
        }
        String a = stripBrackets(ip.trim());
        return InetAddresses.isInetAddress(a) ? InetAddresses.toAddrString(InetAddresses.forString(a)) : ip;
    }

    /**
     * True when both name the same address: equal texts (ignoring case), or IP literals of the same
     * address. Null never matches.
     */
    public static boolean equalIPs(String first, String second) {
        if (first == null || second == null) {
            return false;
        }
        if (first.trim().equalsIgnoreCase(second.trim())) {
            return true;
        }
        String a = stripBrackets(first.trim());
        String b = stripBrackets(second.trim());
        return InetAddresses.isInetAddress(a) && InetAddresses.isInetAddress(b)
                && InetAddresses.forString(a).equals(InetAddresses.forString(b));
    }

    /**
     * A host text usable in a URL: trimmed, and an IPv6 literal put in brackets.
     */
    public static String assembleHostname(String host) {
        if (host == null) {
            return null;
        }
        String h = host.trim();
        return isIPv6(h) && !h.startsWith("[") ? "[" + h + "]" : h;
    }

    /**
     * True for a wildcard or loopback address or the name "localhost": such a host names no
     * particular node.
     */
    public static boolean isAnyLocalAddress(String host) {
        if (host == null) {
            return false;
        }
        String h = stripBrackets(host.trim());
        if ("localhost".equalsIgnoreCase(h)) {
            return true;
        }
        if (!InetAddresses.isInetAddress(h)) {
            return false;
        }
        InetAddress address = InetAddresses.forString(h);
        return address.isAnyLocalAddress() || address.isLoopbackAddress();
    }

    /**
     * The host's canonical name, or the host itself when it cannot be resolved.
     */
    public static String tryGetCanonicalHostName(String host) {
        try {
            return InetAddress.getByName(host).getCanonicalHostName();
        } catch (UnknownHostException | SecurityException e) {
            return host;
        }
    }

    /**
     * The IP address the host name resolves to, or "" when it does not resolve.
     */
    public static String findRemoteAddress(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    /**
     * This node's address: the first non-loopback, non-link-local address of an active physical
     * interface, IPv6 when favored, else IPv4.
     */
    public static Optional<String> findNodeAddress() {
        return isIPv6Favored() ? findIPv6Address() : findIPv4Address();
    }

    public static Optional<String> findIPv4Address() {
        return findAddress(Inet4Address.class);
    }

    public static Optional<String> findIPv6Address() {
        return findAddress(Inet6Address.class);
    }

    private static Optional<String> findAddress(Class<? extends InetAddress> family) {
        for (InetAddress address : filterInetAddresses(getRealInetAddresses(), family)) {
            if (!address.isLinkLocalAddress()) {
                return Optional.of(canonicalizeIp(address.getHostAddress()));
            }
        }
        return Optional.empty();
    }

    /**
     * This node's address, or LOCALHOST when it has none.
     */
    public static String getIPForCurrentHost() {
        return findNodeAddress().orElse(LOCALHOST);
    }

    /**
     * True when the address is a wildcard or loopback address or belongs to an interface of this
     * node.
     */
    public static boolean isCurrentHostAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * True when any address the host resolves to is this node's. A host that does not resolve is
     * not this node.
     */
    public static boolean isCurrentHost(String host) {
        if (StringUtils.empty(host)) {
            return false;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(stripBrackets(host.trim()))) {
                if (isCurrentHostAddress(address)) {
                    return true;
                }
            }
        } catch (UnknownHostException e) {
            return false;
        }
        return false;
    }

    /**
     * True when the IP address is assigned to an interface of this node.
     */
    public static boolean containsIp(String ip) {
        for (InetAddress address : getAllInetAddresses(true)) {
            if (equalIPs(address.getHostAddress(), ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the host resolves to an address of one of this node's virtual (alias) interfaces,
     * such as a cluster virtual IP.
     */
    public static boolean isAddressVirtual(String host) {
        try {
            InetAddress address = InetAddress.getByName(stripBrackets(host.trim()));
            for (NetworkInterface iface : getAllVirtualInterfaces()) {
                if (Collections.list(iface.getInetAddresses()).contains(address)) {
                    return true;
                }
            }
        } catch (UnknownHostException e) {
            return false;
        }
        return false;
    }

    /**
     * False when a host on the interface's network answers at the IP address.
     */
    public static boolean isIpAvailable(String ip, String interfaceName) throws IOException {
        NetworkInterface iface = NetworkInterface.getByName(interfaceName);
        InetAddress address = InetAddress.getByName(ip);
        return !address.isReachable(iface, 0, REACHABLE_TIMEOUT_MILLIS);
    }

    /**
     * The name of the active physical interface whose subnet holds the IP address.
     */
    public static Optional<String> getNetworkInterfaceForAddressWithSubnet(String ip) throws UnknownHostException {
        byte[] target = InetAddress.getByName(ip).getAddress();
        for (NetworkInterface iface : getAllPhysicalInterfaces()) {
            for (InterfaceAddress ifAddress : iface.getInterfaceAddresses()) {
                byte[] own = ifAddress.getAddress().getAddress();
                if (own.length == target.length && samePrefix(own, target, ifAddress.getNetworkPrefixLength())) {
                    return Optional.of(iface.getName());
                }
            }
        }
        return Optional.empty();
    }

    private static boolean samePrefix(byte[] a, byte[] b, int prefixLength) {
        for (int bit = 0; bit < prefixLength && bit < a.length * 8; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The prefix length of the subnet of this node's interface address, or -1 when no interface
     * has that address.
     */
    public static int getSubnetMaskSize(String ip) throws SocketException, UnknownHostException {
        InetAddress address = InetAddress.getByName(ip);
        NetworkInterface iface = NetworkInterface.getByInetAddress(address);
        if (iface != null) {
            for (InterfaceAddress ifAddress : iface.getInterfaceAddresses()) {
                if (ifAddress.getAddress().equals(address)) {
                    return ifAddress.getNetworkPrefixLength();
                }
            }
        }
        return -1;
    }

    /**
     * An IPv4 prefix length as a dotted mask: 24 gives "255.255.255.0". Values outside 0..32 give
     * "".
     */
    public static String subnetMaskToDottedDecimal(int prefixLength) {
        if (prefixLength < 0 || prefixLength > 32) {
            return "";
        }
        long mask = prefixLength == 0 ? 0 : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
        return ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF);
    }

    // Interfaces

    /**
     * Addresses of all active interfaces, their virtual ones included; loopback ones only with
     * includeLoopback.
     */
    public static List<InetAddress> getAllInetAddresses(boolean includeLoopback) {
        List<InetAddress> result = new ArrayList<>();
        for (NetworkInterface iface : interfaces()) {
            if (!isUp(iface)) {
                continue;
            }
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (includeLoopback || !address.isLoopbackAddress()) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    /**
     * Addresses of the active physical interfaces, without virtual (alias) and loopback addresses.
     */
    public static List<InetAddress> getRealInetAddresses() {
        List<InetAddress> virtual = new ArrayList<>();
        for (NetworkInterface iface : getAllVirtualInterfaces()) {
            virtual.addAll(Collections.list(iface.getInetAddresses()));
        }
        List<InetAddress> result = new ArrayList<>();
        for (NetworkInterface iface : getAllPhysicalInterfaces()) {
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && !virtual.contains(address)) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    public static <T extends InetAddress> List<T> filterInetAddresses(Collection<? extends InetAddress> addresses,
                                                                      Class<T> family) {
        List<T> result = new ArrayList<>();
        for (InetAddress address : addresses) {
            if (family.isInstance(address)) {
                result.add(family.cast(address));
            }
        }
        return result;
    }

    /**
     * Active interfaces that are not loopback and not virtual.
     */
    public static List<NetworkInterface> getAllPhysicalInterfaces() {
        List<NetworkInterface> result = new ArrayList<>();
        for (NetworkInterface iface : interfaces()) {
            try {
                if (iface.isUp() && !iface.isLoopback() && !iface.isVirtual()) {
                    result.add(iface);
                }
            } catch (SocketException e) {
                // an interface that went away is skipped
            }
        }
        return result;
    }

    /**
     * The virtual (alias) sub-interfaces of all interfaces, e.g. eth0:0.
     */
    public static List<NetworkInterface> getAllVirtualInterfaces() {
        List<NetworkInterface> result = new ArrayList<>();
        for (NetworkInterface iface : interfaces()) {
            result.addAll(Collections.list(iface.getSubInterfaces()));
        }
        return result;
    }

    private static List<NetworkInterface> interfaces() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException | NullPointerException e) {
            return new ArrayList<>();
        }
    }

    private static boolean isUp(NetworkInterface iface) {
        try {
            return iface.isUp();
        } catch (SocketException e) {
            return false;
        }
    }

    // Ports

    /**
     * True when a server socket can be bound to the port on all addresses now.
     */
    public static boolean canBindToPort(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A port that is free now, chosen by the system.
     */
    public static int pickOpenPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String stripBrackets(String host) {
        if (host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }
}
