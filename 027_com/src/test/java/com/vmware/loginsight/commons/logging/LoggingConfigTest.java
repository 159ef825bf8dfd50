/*
 * Checks that LoggingConfig sets the root log level for console logging, and that distributed
 * logging sends records over TCP to the given host and port. An @After hook restores log4j's
 * configuration so that one test's level and appenders do not reach the next test.
 */
package com.vmware.loginsight.commons.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.After;
import org.junit.Test;

public class LoggingConfigTest {

    @After
    public void restoreLogging() {
        // Reloads log4j's normal configuration, undoing whatever the test installed.
        Configurator.reconfigure();
    }

    @Test
    public void consoleLoggingUsesRequestedLevel() {
        LoggingConfig.configForConsoleLogging(Level.DEBUG);
        assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
    }

    @Test
    public void distributedLoggingSendsToRemoteHost() throws Exception {
        // Port 0 gives a free port. The socket is closed when the test ends.
        try (ServerSocket server = new ServerSocket(0)) {
            // accept fails after 5 seconds instead of hanging when nothing connects.
            server.setSoTimeout(5000);
            LoggingConfig.configForDistributedLogging(Level.INFO, "127.0.0.1", server.getLocalPort());
            // Logged only after the remote appender is configured, so this record should be sent.
            LogManager.getLogger(LoggingConfigTest.class).info("sent to the remote host");
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                // Reads the first line the appender sends. contains allows for the layout's text
                // around the message.
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                assertTrue(line, line.contains("sent to the remote host"));
            }
        }
    }
}
