package com.vmware.vapi.server;

import com.vmware.vapi.config.Configurator;
import com.vmware.vapi.config.PropertyConfigurator;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.ProtocolHandler;
import com.vmware.vapi.protocol.local.LocalConnection;
import com.vmware.vapi.protocol.local.LocalProtocol;

import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Builds the provider and starts the handlers during construction. It has no loop or thread of its
 * own; stop() is its whole shutdown.
 */
public class StdioContainer {
    static Logger logger = Logger.getLogger(StdioContainer.class);
    /**
     * Reference to the configured API provider
     */
    private ApiProvider primary;
    /**
     * The set of protocol handlers that have been configured
     */
    private List<ProtocolHandler> handlers;
    /**
     * The direct connection to the provider
     */
    private LocalProtocol localProtocol;

    public StdioContainer(String propFile) throws Exception {
        Properties props = new Properties();
        try (FileInputStream propFis = new FileInputStream(propFile)) {
            props.load(propFis);
        }

        // Use the configurator to inspect the configuration properties
        Configurator configurator = new PropertyConfigurator(props);

        // Fetch the components needed by the server from the configurator
        this.primary = configurator.createApiProvider();
        this.handlers = configurator.createProtocolHandlers();

        // Create a local protocol to handle requests from the producers
        this.localProtocol = new LocalProtocol(this.primary);

        // Start each of the protocols
        for (ProtocolHandler protocol : this.handlers) {
            protocol.start(this.primary);
        }
    }
    /**
     * Stops the handlers in the order the configurator returned them.
     */
    public void stop() {
        for (ProtocolHandler protocol : this.handlers) {
            protocol.stop();
        }
    }
    /**
     * Gets a connection for communicating directly with the provider that does
     * not require any serialization steps.
     * 
     * @return ProtocolConnection
     *      Connection for interacting with the provider
     */
    public ProtocolConnection getLocalConnection() {
        return new LocalConnection(this.localProtocol);
    }

    public static void main(String[] args) {
        try {
            if (args.length != 1) {
                // This goes through the existing log4j setup, since this class configures no
                // appender itself.
                logger.error("requires propfile argument");
                System.exit(1);
            }
            StdioContainer c = new StdioContainer(args[0]);
            // Construction starts the handlers and this immediately stops them, so main performs
            // one start-and-stop cycle.
            c.stop();
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
