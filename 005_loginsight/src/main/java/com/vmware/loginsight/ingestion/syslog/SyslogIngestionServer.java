/*
 * Wraps a syslog4j server for one protocol in a thread. The constructor builds and configures the
 * server and attaches a SyslogEventHandler to receive messages; run starts the listener, and
 * shutdown stops the handler and then the server. Protocols starting with "sslTcp" get a newly
 * created SSL instance with a keystore and their own port. Other protocols reuse the instance
 * syslog4j has for that name, on the plain syslog port. When UDP relays are enabled, UDP is
 * neither started nor destroyed here.
 */
package com.vmware.loginsight.ingestion.syslog;

import com.vmware.loginsight.commons.cache.DnsCache;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.InvalidApplicationDirException;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.IIngestionAlertSender;
import com.vmware.loginsight.ingestion.stats.SyslogStats;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.FileNotFoundException;

import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.SyslogServer;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServerConfig;

class SyslogIngestionServer extends Thread {
    private static final Logger logger = CustomLogger.getLogger(SyslogIngestionServer.class);
    /**
     * Both names share this prefix; "sslTcp" selects the primary SSL port and "sslTcp2" the second
     * SSL port.
     */
    protected static final String SSL_TCP = "sslTcp";
    protected static final String SSL_TCP2 = "sslTcp2";

    private final String protocol;
    protected final SyslogServerIF syslogServer;
    protected final SyslogEventHandler eventHandler;
    private final LogImporterConfig importerConfig;

    public SyslogIngestionServer(String protocol, ISyslogConsumer syslogConsumer, DnsCache dnsCache, SyslogStats stats,
                                 LogImporterConfig importerConfig, RepositoryConfig repoConfig,
                                 IIngestionAlertSender alertSender) {
        this.protocol = protocol;
        this.importerConfig = importerConfig;

        SyslogServerConfigIF syslogServerConfig;
        // startsWith matches both SSL_TCP and SSL_TCP2, so each SSL variant gets its own
        // SSLTCPNetSyslogServerConfig.
        if (this.protocol.startsWith(SSL_TCP)) {
            SSLTCPNetSyslogServerConfig sslConfig = new SSLTCPNetSyslogServerConfig();
            try {
                String keyStore = FileManager.getLocationInApplication(FIPS.getInstance().getTomcatKeyStorePath());
                sslConfig.setKeyStore(keyStore);
                sslConfig.setKeyStorePassword(importerConfig.getSyslogSslKeystorePassword());
            } catch (FileNotFoundException | InvalidApplicationDirException e) {
                // A missing keystore is only logged, and the server is still created without the
                // keystore settings.
                logger.error("Could not locate SSL keystore", e);
            }

            syslogServerConfig = sslConfig;
            // The port is set after creation, on the same config object passed to createInstance.
            syslogServer = SyslogServer.createInstance(this.protocol, syslogServerConfig);
            if (this.protocol.equals(SSL_TCP)) {
                syslogServerConfig.setPort(importerConfig.getSyslogSslPort());
            } else {
                syslogServerConfig.setPort(importerConfig.getSyslogSslSecondPort());
            }
        } else {
            // The config returned by getConfig belongs to the library's instance for this
            // protocol, so the settings below change it in place.
            syslogServer = SyslogServer.getInstance(this.protocol);
            syslogServerConfig = syslogServer.getConfig();
            syslogServerConfig.setPort(importerConfig.getSyslogPort());
            syslogServerConfig.setUDPSocketReceiveBufferSize(importerConfig.getSyslogUdpSocketReceiveBufferBytes());
        }
        // These settings apply to every protocol; the message-size limit is the same repoConfig
        // maximum given to the event handler.
        syslogServerConfig.setCheckHost(false);
        syslogServerConfig.setMaxMessageChars(repoConfig.getMaxMessageSizeChars());
        syslogServerConfig.setUseStructuredData(false);

        eventHandler = new SyslogEventHandler(syslogConsumer, dnsCache, stats, importerConfig, repoConfig
                .getMaxMessageSizeChars(), alertSender);

        // The handler is attached here, before run, so the listener started in run delivers
        // messages to it.
        syslogServerConfig.addEventHandler(eventHandler);
    }

    @Override
    public void run() {
        // No threaded server instance is started for UDP when UDP relays are enabled.
        if (protocol.equalsIgnoreCase("udp") && importerConfig.isEnableUdpRelays() == true) {
            return;
        }
        // Starts a threaded listener for the protocol configured in the constructor.
        SyslogServer.getThreadedInstance(protocol);
    }

    void shutdown() {
        eventHandler.shutdown();
        syslogServer.shutdown();
        if (protocol.equalsIgnoreCase("udp") && importerConfig.isEnableUdpRelays() == true) {
            return;
        }

        // Only SSL instances, which the constructor created with createInstance, are destroyed;
        // other protocols keep their library instance.
        if (protocol.startsWith(SSL_TCP)) {
            SyslogServer.destroyInstance(protocol);
        }
    }
}
