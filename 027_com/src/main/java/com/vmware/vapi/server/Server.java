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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Runs the configured protocol handlers until stop() is called. It then stops them and releases
 * anyone blocked in waitForShutdown.
 */
public class Server implements Runnable {
    static Logger logger = Logger.getLogger(Server.class);
    private volatile Thread mainLoop;
    private ApiProvider primary;
    private List<ProtocolHandler> handlers;
    private LocalProtocol localProtocol;
    private volatile boolean shutdown;
    /**
     * The count of 1 is released once, at the end of run(), after every handler's stop() has
     * returned.
     */
    private volatile CountDownLatch shutdownLatch = new CountDownLatch(1);

    public Server(String propFile) throws Exception {
        this(loadProperties(propFile));
    }

    private static Properties loadProperties(String propFile) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propFile)) {
            props.load(in);
        }
        return props;
    }

    public Server(Properties props) throws Exception {
        Configurator configurator = new PropertyConfigurator(props);
        shutdown = false;

        // Fetch the components needed by the server from the configurator
        this.primary = configurator.createApiProvider();
        // Handlers are started here in the constructor, so they accept requests before run() is
        // ever called.
        this.handlers = configurator.createProtocolHandlers();

        // Create a local protocol to handle requests from the producers
        this.localProtocol = new LocalProtocol(this.primary);

        // Start each of the protocols
        for (ProtocolHandler protocol : this.handlers) {
            protocol.start(this.primary);
        }
    }
    /**
     * Flags the server to shutdown at the first convenient moment.
     *
     * This is done by setting a flag and interrupting the thread running the
     * main loop.
     *
     */
    public void stop() {
        this.shutdown = true;
        // If stop() comes before run() has saved its thread, there is nothing to interrupt. The
        // loop still sees the volatile flag on its first check.
        if (this.mainLoop != null) {
            this.mainLoop.interrupt();
        }
    }

    /**
     * Waits for shutdown to complete for at most timeoutMillis milliseconds
     *
     * @param timeoutMillis
     *      Number of milliseconds to wait
     * @return boolean
     *      True if shutdown has completed, false otherwise
     * @throws InterruptedException
     *      If interrupted
     */
    public boolean waitForShutdown(long timeoutMillis) throws InterruptedException {
        return shutdownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }
    @Override
    public void run() {
        // Save the thread
        this.mainLoop = Thread.currentThread();

        // Just loop until we're shutdown
        while (!this.shutdown) {
            try {
                // The interrupt from stop() ends this sleep early and the loop condition then
                // re-reads the flag. Without an interrupt, a stop is noticed within about one
                // second.
                Thread.sleep(1000);
            }
            catch (InterruptedException ie) {
                // Do nothing
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleanup
        for (ProtocolHandler handler : this.handlers) {
            handler.stop();
        }
        // Counted down only after all handlers were stopped, so a true result from waitForShutdown
        // means they have stopped.
        shutdownLatch.countDown();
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
                System.err.println("requires propfile argument");
                System.exit(1);
            }
            // Sets up console logging before construction, so messages from configuration and
            // handler startup are visible.
            BasicConfigurator.configure();
            Server s = new Server(args[0]);
            // Runs the loop on the main thread, so main returns only after stop() is called from
            // another thread.
            s.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
