/*
 * Starts an EchoServer on a free loopback port, sends one line and checks that the same line comes
 * back.
 */
package com.vmware.loginsight.commons.net;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EchoServerTest {

    @Test
    public void echoesWhatClientSends() throws Exception {
        // Port 0 lets the server pick a free port.
        EchoServer server = new EchoServer(InetAddress.getLoopbackAddress(), 0);
        server.start();
        // Connects to the port the server actually bound, read from its socket address.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getSocketAddress().getPort())) {
            // The trailing newline lets readLine on the reply return.
            socket.getOutputStream().write("hello echo\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("hello echo", reader.readLine());
        } finally {
            // Stops the server even when the connection or the assertion fails.
            server.stop();
        }
    }
}
