/*
 * Builds and starts this node's service registry. The constructor accepts only the
 * "local-cassandra" registry type. startRegistry resolves the node's own IP and serves a
 * Cassandra-backed registry over Thrift at basePort plus the registry service's port offset. It
 * then creates the client pool for that host and port and returns a Thrift client bound to the
 * pool's local stub. The Cassandra status TTL is the configured online timeout raised to at least
 * 20 seconds, while the client gets the raw timeout: with a timeout of 10 the TTL is 20 and the
 * client refreshes every 5 seconds.
 */
package com.vmware.loginsight.services.registry;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.ServiceRegistryClientPools;
import com.vmware.loginsight.config.ServiceRegistryConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.services.ServiceName;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class ServiceRegistries {

    private static final Logger logger = CustomLogger.getLogger(ServiceRegistries.class);
    /**
     * Floor for the status TTL handed to the Cassandra registry, so a short configured timeout
     * cannot make statuses expire too quickly.
     */
    private static final int MIN_ONLINE_TIMEOUT_SECONDS = 20;

    private final ServiceRegistryConfig config;
    private final String nodeToken;
    private final int basePort;

    public ServiceRegistries(ServiceRegistryConfig config, String nodeToken, int basePort) {
        // A null registry type throws NullPointerException here rather than
        // IllegalArgumentException.
        if (!config.getRegistryType().equals("local-cassandra")) {
            throw new IllegalArgumentException("Unsupported registry type: " + config.getRegistryType());
        }

        this.config = config;
        this.nodeToken = nodeToken;
        this.basePort = basePort;
    }

    /**
     * Start local registry and establish a local client to it.
     *
     * @return A new instance of service registry client connected to the local registry.
     */
    public ServiceRegistryClient startRegistry() throws IOException, TException {
        InetAddress selfAddr = resolveSelfAddress();
        InetSocketAddress address = new InetSocketAddress(selfAddr,
                ServiceName.REGISTRY_SERVICE.getPortOffset() + basePort);

        ServiceRegistry.Iface registry = new CassandraBasedServiceRegistry(
                new CassandraClient(),
                Math.max(config.getOnlineTimeout(), MIN_ONLINE_TIMEOUT_SECONDS));
        ThriftServer thriftServer = new ThriftServer(address, new ServiceRegistry.Processor(registry));
        thriftServer.start();

        String host = address.getHostString();
        int port = address.getPort();
        logger.info("Initializing service registry client pool: " + host + ":" + port);
        // The pool must exist before getLocalClientStub is called below.
        ServiceRegistryClientPools.getInstance().create(host, port, true);

        return new ThriftServiceRegistryClient(
                nodeToken,
                ServiceRegistryClientPools.getInstance().getLocalClientStub(),
                config.getOnlineTimeout(),
                selfAddr);
    }

    /**
     * Return local node's address based on the following precedence order: registry config, then the node address
     * found by NetUtils.
     * @throws IOException if neither of them is a valid IP address.
     */
    protected InetAddress resolveSelfAddress() throws IOException {
        String presetSelfAddress = this.config.getPresetSelfAddress();
        // An absent node address becomes the empty string, which fails validation below.
        String nodeAddress = NetUtils.findNodeAddress().orElse("");
        InetAddress result = null;

        // Only an IPv4 or IPv6 literal passes the validator, so getByName parses it rather than
        // doing a name lookup. A valid preset address wins over the one NetUtils finds.
        if (InetAddressValidator.getInstance().isValid(presetSelfAddress)) {
            result = InetAddress.getByName(presetSelfAddress);
        } else if (InetAddressValidator.getInstance().isValid(nodeAddress)) {
            result = InetAddress.getByName(nodeAddress);
        }

        if (result == null) {
            throw new IOException("Unable to resolve self address.");
        }
        return result;
    }
}
