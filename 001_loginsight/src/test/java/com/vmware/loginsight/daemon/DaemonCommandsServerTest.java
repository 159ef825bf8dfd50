/*
 * Starts a Thrift server on a free loopback port with a DaemonCommandsHandler as its processor,
 * then calls it through a client made by ClientFactory and checks the replies. installRoot runs
 * once before any test and copies the settings tree into a temporary install root, so the client
 * pools can find their settings. Both tests follow the same order: pick a port, build the handler,
 * start the server, open the client and assert. The finally block then closes the client, stops
 * the handler and shuts the server down, in that order.
 */
package com.vmware.loginsight.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientFactory;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientInstance;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.ingestion.forwarding.EventForwarderStatusGauge;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.stats.ResetStatsRequest;
import com.vmware.loginsight.stats.StatFactory;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

public class DaemonCommandsServerTest {

    @BeforeClass
    public static void installRoot() throws Exception {
        // The Thrift client pools read the settings of 027 from the install root's application/etc.
        Path installRoot = Files.createTempDirectory("install");
        // This is a relative path, so it resolves against the working directory the tests run in.
        Path etc = Paths.get("027_com", "application", "etc");
        // Files.walk yields the etc folder itself first and lists each folder before its contents,
        // so every target folder exists before any file is copied into it.
        try (Stream<Path> files = Files.walk(etc)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // For etc/a.xml the target is installRoot/application/etc/a.xml; for etc itself
                // the relative path is empty, so the target is installRoot/application/etc.
                Path target = installRoot.resolve(Paths.get("application", "etc")).resolve(etc.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // Sets both the LOGINSIGHT_HOME property and FileManager's root to the temporary folder,
        // so later code in this JVM that uses either one sees the copied settings.
        System.setProperty("LOGINSIGHT_HOME", installRoot.toString());
        FileManager.resetInstallationRootDirLocation(installRoot.toString());
    }

    @Test
    public void unbootstrappedDaemonAnswersThroughTheGeneratedClient() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // ThriftServer can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DaemonCommandsHandler handler = new DaemonCommandsHandler(() -> { });
        ThriftServer server = new ThriftServer(new InetSocketAddress("127.0.0.1", port),
                new DaemonCommands.Processor<>(handler), 4);
        server.start();
        ClientInstance<DaemonCommands.Client> client = null;
        try {
            // The daemon is marked started but is never bootstrapped, so the reply reports
            // isBootstrapped false and the node type is still UNKNOWN.
            handler.setDaemonStarted();
            client = new ClientFactory<>(DaemonCommands.Client.class, "127.0.0.1", port).newInstance();
            assertFalse(client.client.waitUntilDaemonStarted().isBootstrapped());
            assertEquals(StrataNodeType.UNKNOWN, client.client.getNodeType());
        } finally {
            // client stays null if newInstance threw, and the handler and server are still shut
            // down.
            if (client != null) {
                client.close();
            }
            handler.stop();
            server.shutdown();
        }
    }

    @Test
    public void resetStatsResetsTheNamedForwardersOfTheStat() throws Exception {
        List<String> reset = new ArrayList<>();
        // The gauge is registered under the forwarder stat class with the id "forwarder-stats",
        // and its reset only records the ids it is given.
        LogInsightMetrics.getInstance().createGauge(EventForwarderStatusGauge.STAT_CLASS, "forwarder-stats",
                new EventForwarderStatusGauge() {
                    @Override
                    public void reset(List<String> ids) {
                        reset.addAll(ids);
                    }
                });
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DaemonCommandsHandler handler = new DaemonCommandsHandler(() -> { });
        ThriftServer server = new ThriftServer(new InetSocketAddress("127.0.0.1", port),
                new DaemonCommands.Processor<>(handler), 4);
        server.start();
        ClientInstance<DaemonCommands.Client> client = null;
        try {
            client = new ClientFactory<>(DaemonCommands.Client.class, "127.0.0.1", port).newInstance();
            // The stat id is built from the same name the gauge was registered with, and the
            // internal ids name the forwarders to reset.
            client.client.resetStats(new ResetStatsRequest()
                    .setStatId(StatFactory.getEventForwarderStat("forwarder-stats"))
                    .setInternalStatIds(Collections.singletonList("f1")));
            // The assertion runs right after the call returns, so it relies on the handler having
            // reset the gauge before it replied.
            assertEquals(Collections.singletonList("f1"), reset);
        } finally {
            if (client != null) {
                client.close();
            }
            handler.stop();
            server.shutdown();
        }
    }
}
