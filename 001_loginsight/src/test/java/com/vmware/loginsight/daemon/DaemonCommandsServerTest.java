package com.vmware.loginsight.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vmware.loginsight.commons.rpc.clientconnpool.ClientFactory;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientInstance;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.lib.thrift.ThriftServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class DaemonCommandsServerTest {

    @Test
    public void unbootstrappedDaemonAnswersThroughTheGeneratedClient() throws Exception {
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
            handler.setDaemonStarted();
            client = new ClientFactory<>(DaemonCommands.Client.class, "127.0.0.1", port).newInstance();
            assertFalse(client.client.waitUntilDaemonStarted().isBootstrapped());
            assertEquals(StrataNodeType.UNKNOWN, client.client.getNodeType());
        } finally {
            if (client != null) {
                client.close();
            }
            handler.stop();
            server.shutdown();
        }
    }
}
