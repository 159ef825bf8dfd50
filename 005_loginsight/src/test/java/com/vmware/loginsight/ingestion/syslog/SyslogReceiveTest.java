/*
 * Starts a SyslogDispatcher feeding a recording importer, a UDP and a TCP SyslogIngestionServer on
 * one free port, and a loopback UdpRelay for the UDP server. It sends one BSD-style line over UDP
 * and one RFC 5424 line over TCP, then checks that each reaches the importer with its parser name,
 * its header field and, for UDP, its source address. Finally it checks that after stop() the
 * dispatcher no longer imports messages.
 */
package com.vmware.loginsight.ingestion.syslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.cache.DnsCache;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.IIngestionAlertSender;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.ingestion.stats.SyslogStats;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graylog2.syslog4j.server.SyslogServer;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;
import org.jdom.input.SAXBuilder;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Syslog lines sent over UDP (through the loopback UDP relay) and TCP reach the importer through the
 * receiving servers and the dispatcher, each with the parser of its syslog flavour.
 */
public class SyslogReceiveTest {

    @Test
    public void udpAndTcpLinesReachTheImporter() throws Exception {
        // Binding port 0 and closing the socket yields a port that was free a moment ago; both
        // servers and the relay then use it.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        LogImporterConfig config = new LogImporterConfig();
        config.load(new SAXBuilder().build(new StringReader(
                "<importer><syslog-port value=\"" + port + "\"/></importer>")).getRootElement());

        Map<String, UnparsedMessage> received = new ConcurrentHashMap<>();
        Map<String, String> parsers = new ConcurrentHashMap<>();
        // Records each message, and the source id it came with, under its text, so the test can
        // wait on a line and then inspect it. The overload for parsed messages is not used here.
        ILogMessagesImporter importer = new ILogMessagesImporter() {
            @Override
            public boolean importMessages(List<UnparsedMessage> messages, String sourceId, long timeStamp) {
                for (UnparsedMessage m : messages) {
                    received.put(m.getText(), m);
                    parsers.put(m.getText(), sourceId);
                }
                return true;
            }

            @Override
            public boolean importMessages(List<LogMessage> messages) {
                return false;
            }
        };
        SyslogDispatcher dispatcher = new SyslogDispatcher(1 << 20, false, importer, 0, 100);
        dispatcher.start();
        DnsCache dnsCache = new DnsCache(100, 60);
        IIngestionAlertSender alertSender = Mockito.mock(IIngestionAlertSender.class);
        SyslogIngestionServer udp = new SyslogIngestionServer("udp", dispatcher, dnsCache, SyslogStats.getInstance(),
                config, new RepositoryConfig(), alertSender);
        SyslogIngestionServer tcp = new SyslogIngestionServer("tcp", dispatcher, dnsCache, SyslogStats.getInstance(),
                config, new RepositoryConfig(), alertSender);
        udp.start();
        tcp.start();
        // UDP relays are on by default: one per local address takes the datagrams for the udp server.
        UdpRelay relay = new UdpRelay(InetAddress.getLoopbackAddress().getHostAddress(), port,
                (UDPNetSyslogServer) SyslogServer.getInstance("udp"), config.getSyslogUdpSocketReceiveBufferBytes(), 8192);
        relay.startListening();
        try {
            String udpLine = "Oct 11 22:14:15 mymachine su: 'su root' failed on /dev/pts/8";
            String tcpLine = "2003-10-11T22:14:15.003Z host1 evntslog - ID47 - tcp event";
            // The "<34>" priority header is stripped from the text and is expected back as the
            // client_syslog_priority field.
            byte[] datagram = ("<34>" + udpLine + "\n").getBytes(StandardCharsets.UTF_8);
            // One deadline of 10 seconds covers the UDP resends, the TCP connection attempts and
            // the wait for the TCP line.
            long deadline = System.currentTimeMillis() + 10000;
            try (DatagramSocket client = new DatagramSocket()) {
                // The datagram is resent every 200 ms until it arrives, because a datagram sent
                // before the relay and server are ready is lost.
                while (!received.containsKey(udpLine) && System.currentTimeMillis() < deadline) {
                    client.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
                    Thread.sleep(200);
                }
            }
            Socket socket = null;
            // Connecting is retried, since the TCP server may not yet be listening.
            while (socket == null && System.currentTimeMillis() < deadline) {
                try {
                    socket = new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(100);
                }
            }
            try (Socket s = socket; OutputStream out = s.getOutputStream()) {
                // "<165>1 " is an RFC 5424 header with version 1, which leads to the
                // syslog-rfc5424-live parser and a client_syslog_version field of "1".
                out.write(("<165>1 " + tcpLine + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                while (!received.containsKey(tcpLine) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100);
                }
            }

            assertTrue("UDP line not imported: " + received.keySet(), received.containsKey(udpLine));
            assertTrue("TCP line not imported: " + received.keySet(), received.containsKey(tcpLine));
            assertEquals("syslog-live", parsers.get(udpLine));
            assertEquals("syslog-rfc5424-live", parsers.get(tcpLine));
            assertTrue(received.get(udpLine).getNonIndexedFields().contains(new MessageField().setName("client_syslog_priority").setContent("34").setStartPosition(-1)));
            assertTrue(received.get(tcpLine).getNonIndexedFields().contains(new MessageField().setName("client_syslog_version").setContent("1").setStartPosition(-1)));
            // Although the relay receives the datagram, the message keeps the sending client's
            // loopback address.
            assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), received.get(udpLine).getIncomingAddress());
        } finally {
            // The relay is destroyed first and the dispatcher stopped last, so nothing is left
            // feeding a stopped dispatcher.
            relay.destroy();
            tcp.shutdown();
            udp.shutdown();
            dispatcher.stop();
        }
        // The first stop() ends the processing thread, so a later message is not imported.
        dispatcher.enqueue(new SyslogMessage(new UnparsedMessage().setText("after stop"), false, 10));
        // The negative check depends on timing: one second is given for the message to appear,
        // which it must not.
        Thread.sleep(1000);
        assertFalse(received.containsKey("after stop"));
    }
}
