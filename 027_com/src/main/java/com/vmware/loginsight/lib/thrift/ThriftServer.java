package com.vmware.loginsight.lib.thrift;

import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.config.ServiceGroupConfig;
import com.vmware.loginsight.config.ServiceNotFoundException;
import com.vmware.loginsight.config.ServiceRuntimeConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.config.distributed.ServiceSocketAddress;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;

import java.net.InetSocketAddress;
import java.util.EnumMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * Serves one Thrift processor on a thread-pool server. The transport is framed and the protocol
 * binary, as the clients of commons.rpc.clientconnpool.ClientFactory speak them.
 * start() binds the socket and serves on a background thread; run() blocks until the server
 * stops; shutdown() stops it and closes the socket.
 * configure() records this host's daemon address, the connection limits and whether RPC is
 * secure; a server made by service name listens on the daemon port plus the service's offset.
 * Secure servers speak plain binary over SSL, as ClientFactory's secure clients do.
 */
public class ThriftServer {
    private static final Logger logger = CustomLogger.getLogger(ThriftServer.class);

    // The largest frame the clients send or accept: 64 MiB.
    private static final int MAX_FRAME_SIZE = 67108864;

    private static final int MIN_WORKER_THREADS = 5;

    private static volatile boolean loggingEnabled = true;

    // Set by configure(): this host's daemon address, the limit per Thrift service and the
    // security settings. Until then servers listen on every address at the default daemon port.
    private static volatile InetSocketAddress daemonAddress = new InetSocketAddress(DistributedConfig.DEFAULT_PORT);
    private static volatile Map<ServiceName, Integer> maxConnectionsByService = new EnumMap<>(ServiceName.class);
    private static volatile boolean secure = false;
    private static volatile String keystorePassword = null;

    private final InetSocketAddress address;
    private final TProcessor processor;
    private final int maxConnections;

    private TServerSocket serverSocket;
    private TServer server;
    private Thread serverThread;

    /**
     * Listens on every local address at the given port.
     */
    /**
     * Listens on this host's daemon address at the daemon port plus the port offset of the
     * service with the given internal name.
     */
    public ThriftServer(String name, TProcessor processor) throws ServiceNotFoundException {
        this(serviceAddress(ServiceName.fromInternalName(name)), processor,
                maxConnectionsByService.getOrDefault(ServiceName.fromInternalName(name), ServiceRuntimeConfig.DEFAULT_MAX_CONNECTIONS));
    }

    public ThriftServer(int port, TProcessor processor) {
        this(new InetSocketAddress(port), processor);
    }

    public ThriftServer(InetSocketAddress address, TProcessor processor) {
        this(address, processor, Integer.MAX_VALUE);
    }

    /**
     * @param maxConnections the most connections served at once; each one holds a worker thread.
     *                       A value below 1 (ServiceRuntimeConfig's autoset) leaves it unbounded.
     */
    public ThriftServer(InetSocketAddress address, TProcessor processor, int maxConnections) {
        this.address = address;
        this.processor = processor;
        this.maxConnections = maxConnections > 0 ? maxConnections : Integer.MAX_VALUE;
    }

    /**
     * Records the current host's daemon address, the max connections of each Thrift service
     * there, and whether RPC is secure: on a virtual appliance with FIPS or secure RPC enabled,
     * as ClientFactory decides it. The keystore password is the syslog SSL keystore password.
     */
    public static void configure(DistributedConfig distributedConfig, ServiceRuntimeConfig runtimeConfig,
            ServiceGroupConfig groupConfig, LogImporterConfig logImporterConfig, SecurityConfig securityConfig)
            throws DistributedConfigException {
        Map<ServiceName, Integer> limits = new EnumMap<>(ServiceName.class);
        for (ServiceSocketAddress address : distributedConfig.getAddressesAndMaxConnectionsForThriftServiceOnCurrentHost(
                null, groupConfig, runtimeConfig)) {
            Integer max = address.getNullableMaxConnections();
            if (max != null) {
                limits.put(address.getNullableServiceName(), max);
            }
        }
        daemonAddress = distributedConfig.getDaemonForCurrentHost().getSocket();
        maxConnectionsByService = limits;
        secure = VirtualApplianceUtils.isVirtualAppliance()
                && (securityConfig.getFipsEnabled() || securityConfig.getSecureRpc());
        keystorePassword = logImporterConfig.getSyslogSslKeystorePassword();
    }

    private static InetSocketAddress serviceAddress(ServiceName serviceName) {
        InetSocketAddress daemon = daemonAddress;
        return new InetSocketAddress(daemon.getAddress(), daemon.getPort() + serviceName.getPortOffset());
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static void disableLogging() {
        loggingEnabled = false;
    }

    /**
     * Binds the socket and starts serving on a background thread.
     */
    public synchronized void start() throws TTransportException {
        TTransportFactory transportFactory;
        if (secure) {
            TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
            params.setKeyStore(FileManager.getUnsafeLocationInApplication(IInstallationNames.SSL_KEYSTORE_PATH),
                    keystorePassword);
            serverSocket = TSSLTransportFactory.getServerSocket(address.getPort(), 0, address.getAddress(), params);
            transportFactory = new TTransportFactory();
        } else {
            serverSocket = new TServerSocket(address);
            transportFactory = new TFramedTransport.Factory(MAX_FRAME_SIZE);
        }
        TThreadPoolServer.Args args = new TThreadPoolServer.Args(serverSocket)
                .processor(processor)
                .transportFactory(transportFactory)
                .protocolFactory(new TBinaryProtocol.Factory())
                .minWorkerThreads(Math.min(MIN_WORKER_THREADS, maxConnections))
                .maxWorkerThreads(maxConnections);
        server = new TThreadPoolServer(args);
        serverThread = new Thread(server::serve, "thrift-server-" + getInetSocketAddress().getPort());
        serverThread.start();
        if (loggingEnabled) {
            logger.info("Thrift server listening on " + getInetSocketAddress());
        }
    }

    /**
     * Blocks until the server stops.
     */
    public void run() throws InterruptedException {
        Thread thread;
        synchronized (this) {
            thread = serverThread;
        }
        if (thread != null) {
            thread.join();
        }
    }

    public synchronized void shutdown() {
        if (server != null) {
            server.stop();
            serverSocket.close();
            if (loggingEnabled) {
                logger.info("Thrift server on " + getInetSocketAddress() + " stopped");
            }
        }
    }

    /**
     * The bound address once started (with the actual port when 0 was asked for), else the
     * address asked for.
     */
    public synchronized InetSocketAddress getInetSocketAddress() {
        if (serverSocket != null && serverSocket.getServerSocket() != null) {
            return (InetSocketAddress) serverSocket.getServerSocket().getLocalSocketAddress();
        }
        return address;
    }
}
