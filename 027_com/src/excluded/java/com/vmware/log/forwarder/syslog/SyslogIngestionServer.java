package com.vmware.log.forwarder.syslog;

import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.utils.SslCertificateUtils;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.graylog2.syslog4j.server.SyslogServer;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig;
import org.graylog2.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServerConfig;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to configure the Syslog Service and start it on the server using syslog4j service library API
 *
 */
public class SyslogIngestionServer extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final String protocol;
    private final ComponentConfig componentConfig;
    /**
     * The read timeout is 60 s per TCP socket, and the backlog caps pending connections at 128.
     * UDP gets neither.
     */
    private final int SOCKET_READ_TIMEOUT_MILLIS = 60000;
    private final int MAX_ACTIVE_CONNECTIONS = 700;
    private final int BACKLOG_QUEUE_LIMIT = 128;

    /**
     * Building the handler already starts the consumer workers. This registers the named syslog4j
     * instance, while run() starts listening.
     */
    public SyslogIngestionServer(String protocol, ComponentConfig componentConfig) throws Exception {
        this.protocol = protocol;
        this.componentConfig = componentConfig;

        logger.info("Configuring {} to use port {} with ssl {}", this.protocol, componentConfig.syslogPort, componentConfig.sslEnabled);

        SyslogEventHandler eventHandler = new SyslogEventHandler(componentConfig, protocol);
        SyslogServerConfigIF syslogServerConfig = null;

        // Any protocol other than exactly "tcp" gets a UDP config.
        if (protocol.equals("tcp")) {
            syslogServerConfig = getTCPNetSyslogServerConfig(componentConfig.sslEnabled);

            ((TCPNetSyslogServerConfig) syslogServerConfig).setTimeout(SOCKET_READ_TIMEOUT_MILLIS);
            ((TCPNetSyslogServerConfig) syslogServerConfig).setBacklog(BACKLOG_QUEUE_LIMIT);
        } else {
            syslogServerConfig = new UDPNetSyslogServerConfig();
        }

        syslogServerConfig.setPort(componentConfig.syslogPort);
        syslogServerConfig.setUseStructuredData(false);
        syslogServerConfig.addEventHandler(eventHandler);

     // Destroy existing server instance before initializing a new one
        String serverName = componentConfig.component + "-" + this.protocol;
        // Instances are keyed by component-protocol. An existing one has its handlers' destroy()
        // called first, so their workers receive a poison pill before the instance is replaced.
        if(SyslogServer.exists(serverName)) {
            logger.warn(String.format("Syslog server with name %s exists, destroying the instance", serverName));
            SyslogServerIF serverIF = SyslogServer.getInstance(serverName);
            List<SyslogEventHandler> eventHandlers = serverIF.getConfig().getEventHandlers();
            eventHandlers.forEach(eh -> eh.destroy(serverIF));
            SyslogServer.destroyInstance(serverName);
        }
        logger.info(String.format("Starting Syslog server %s", serverName));
        SyslogServer.createInstance(serverName, syslogServerConfig);
    }

    private SyslogServerConfigIF getTCPNetSyslogServerConfig(boolean isSSLEnabled) {
        if(isSSLEnabled) {
            // Server is secure, return a secure server config
            SSLTCPNetSyslogServerConfig sslConfig = new SSLTCPNetSyslogServerConfig();
            // The keystore is looked up by a fixed file name.
            sslConfig.setKeyStore(SslCertificateUtils.getKeyStoreFilePath("lf-key-store.keystore"));
            sslConfig.setKeyStorePassword("<keystore-password>");
            logger.info("SSLTCPNetSyslogServerConfig is created");
            return sslConfig;
        } else {
            // Non-secure server config
            return new TCPNetSyslogServerConfig();
        }
    }

    @Override
    public void run() {
        logger.info(String.format("Staring syslog server [%s] [%s]", componentConfig.component, this.protocol));
        // Looks up the instance created in the constructor by the same name and runs it on its own
        // thread.
        SyslogServer.getThreadedInstance(componentConfig.component + "-" + this.protocol);
        logger.info(String.format("started syslog server [%s] [%s]", componentConfig.component, this.protocol));
    }
}
