/*
 * Describes one daemon by host, port, token and service groups, and turns these into a network
 * address and an RPC client stub. getSocket resolves the host through resolveHost on every call.
 * It caches the resulting InetSocketAddress until the IP or the port changes. getIpAddresses,
 * getClientStub and toString all build on getSocket or resolveHost, so each of them may trigger a
 * DNS lookup.
 */
package com.vmware.loginsight.config.distributed;

import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.MasterAddressBuffer;
import com.vmware.loginsight.config.MasterFQDNUnresolvableException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TException;

public class DaemonInfo {
    private String host;
    private int port;
    private InetSocketAddress socket;
    private String token;
    /**
     * Mutated in place by addServiceGroups and clearServiceGroups, and compared as an ordered list
     * in equals and hashCode.
     */
    private final List<ServiceGroup> serviceGroups;

    public DaemonInfo(String host, int port, String token, Collection<ServiceGroup> serviceGroups) {
        this.host = host;
        this.port = port;
        this.token = token;

        // A null collection yields an empty list, so getIsMaster and the other readers never see
        // null.
        this.serviceGroups = serviceGroups == null ? new ArrayList<>() : new ArrayList<>(serviceGroups);
    }

    /**
     * When this daemon counts as master, a successful lookup may update the master address buffer.
     * A failed lookup then returns the buffered address if one is set; in every other failure case
     * the UnknownHostException propagates.
     */
    private InetAddress resolveHost(String host) throws UnknownHostException {
        MasterAddressBuffer buffer = MasterAddressBuffer.getInstance();
        InetAddress address;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            address = addresses[0]; // Pick the first one in case nothing is eventually found later
            for (int i = 0; i < addresses.length; i++) {
                if (!addresses[i].isLoopbackAddress()) { // Prefer a non-loopback address
                    address = addresses[i];
                }
            }
        } catch (UnknownHostException e) {
            if (getIsMaster() && buffer.isMasterAddressBufferSet()) {
                return buffer.readMasterAddressBuffer();
            } else {
                throw e;
            }
        }

        if (getIsMaster()) {
            buffer.updateMasterAddressBufferIfNeeded(address);
        }

        return address;
    }

    public InetSocketAddress getSocket() throws MasterFQDNUnresolvableException {
        // With a host, the cached socket is replaced only when the resolved IP or the port
        // differs, so the same instance is returned while nothing changes; without a host it binds
        // the wildcard address on the port.
        if (host != null) {
            InetAddress ip;
                try {
                    ip = resolveHost(host);
                } catch (UnknownHostException e) {
                    throw new MasterFQDNUnresolvableException(host + " cannot be resolved and there is not master IP buffer");
                }
            if (socket == null || !socket.getAddress().equals(ip) || socket.getPort() != port) {
                socket = new InetSocketAddress(ip, port);
            }
        } else if (socket == null || socket.getPort() != port) {
            socket = new InetSocketAddress(port);
        }

        return socket;

    }

    /**
     * Lists every address DNS gives for host; a failed lookup falls back to resolveHost, which can
     * supply the buffered master address as the single entry.
     */
    public List<String> getIpAddresses() throws UnknownHostException {
        List<String> addrs = new ArrayList<>();
        if (host != null) {
            try {
                for (InetAddress inetAddr : InetAddress.getAllByName(host)) {
                    addrs.add(inetAddr.getHostAddress());
                }
            } catch (UnknownHostException e) {
                addrs.add(resolveHost(host).getHostAddress());
            }
        } else {
            addrs.add(getSocket().getAddress().getHostAddress());
        }
        return addrs;
    }

    public String getHost() {
        return host;
    }

    public String getHost(String defaultValue) {
        return StringUtils.isEmpty(host) ? defaultValue : host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns the live internal list, so changes made through it alter equals and hashCode.
     */
    public List<ServiceGroup> getServiceGroups() {
        return this.serviceGroups;
    }

    @Deprecated
    public boolean getIsMaster() {
        // Master here means the groups contain STANDALONE, and resolveHost relies on this check.
        return this.serviceGroups.contains(ServiceGroup.STANDALONE);
    }

    public void clearServiceGroups() {
        this.serviceGroups.clear();
    }

    /**
     *
     * Add additional service groups to this daemon information
     *
     * @param groups the groups to add, ignored when null
     */
    public void addServiceGroups(Collection<ServiceGroup> groups) {
        if (groups != null) {
            this.serviceGroups.addAll(groups);
        }
    }


    /**
     * getSocket runs once for the address and once for the port, so the host is resolved twice per
     * stub.
     */
    public DaemonCommands.Iface getClientStub() throws TException {
        return DaemonCommandsClientPools.getInstance().getClientStub(
                this.getSocket().getAddress().getHostAddress(), this.getSocket().getPort());
    }

    public DaemonCommands.Iface getClientStub(int timeout) throws TException {
        return DaemonCommandsClientPools.getInstance().getClientStub(
                this.getSocket().getAddress().getHostAddress(), this.getSocket().getPort(), timeout);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DaemonInfo)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        DaemonInfo another = (DaemonInfo) obj;

        // The cached socket is left out, so equality does not depend on whether either instance
        // has resolved.
        return new EqualsBuilder().append(this.host, another.host)
                .append(this.port, another.port)
                .append(this.token, another.token)
                .append(this.serviceGroups, another.serviceGroups)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 31).append(this.host)
                .append(this.port)
                .append(this.token)
                .append(this.serviceGroups)
                .toHashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("service-groups=").append(this.getServiceGroups());
        // Host and port are printed only when getSocket returns a socket, and the token only when
        // it is non-empty.
        if (this.getSocket() != null) {
            sb.append(", host=").append(this.getHost());
            sb.append(", port=").append(this.getPort());
        }
        if (!StringUtils.isEmpty(this.getToken())) {
            sb.append(", token=").append(this.getToken());
        }
        return sb.toString();
    }

}
