/*
 * Starts TestService on a freshly probed port and calls its receiver through a framed binary
 * Thrift client, checking the constant returned by add and the string length returned by length.
 */
package com.vmware.loginsight.lib.thrift;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.Test;

public class ThriftServerTest {

    @Test
    public void testReceiverAnswersThroughThriftServer() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and the probe socket is closed again so
        // that TestService can bind the same port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The dev tool's receiver answers every add with the constant given here.
        TestService.main(new String[] {String.valueOf(port), "42"});

        TTransport transport = new TFramedTransport(new TSocket("127.0.0.1", port));
        transport.open();
        try {
            TestReceiver.Client client = new TestReceiver.Client(new TBinaryProtocol(transport));
            assertEquals(42, client.add(1, 2));
            assertEquals(5, client.length("hello"));
        } finally {
            transport.close();
        }
    }
}
