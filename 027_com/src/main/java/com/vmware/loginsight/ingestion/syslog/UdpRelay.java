/*
 * Receives syslog datagrams on its own single-thread executor and hands each one to the event
 * handling of a supplied UDPNetSyslogServer. It bypasses the inherited run and initialize methods.
 * The constructor adjusts the server's config, and startListening binds the socket and submits a
 * receive loop. That loop strips trailing newline, carriage-return and NUL bytes through
 * processPacket before an event is built. destroy clears the listening flag, closes the socket to
 * unblock receive, then stops the executor and waits up to five seconds.
 */
package com.vmware.loginsight.ingestion.syslog;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.SyslogRuntimeException;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.AbstractSyslogServer;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;

public class UdpRelay extends AbstractSyslogServer {

    /**
     * This buffer can hold the largest size the 16-bit UDP length field allows. A datagram longer
     * than the buffer would be cut to fit by DatagramSocket.receive.
     */
    private static final int PACKET_BUFFER_SIZE = 65535;

    private static final Logger logger = CustomLogger.getLogger(UdpRelay.class);

    private final String bindAddress;
    private final int bindPort;
    private final int receiveBufferSize;

    private final UDPNetSyslogServer syslogServer;
    private DatagramSocket socket;
    private final ExecutorService executorService;
    private Future<Void> listeningThread;
    private final AtomicBoolean listening = new AtomicBoolean(false);
    /**
     * Receive-loop warnings are routed through this suppressor, which is configured with 30000 ms.
     */
    private final LogWarningSuppressor socketReceiveErrorsLogger = new LogWarningSuppressor(logger, TimeUnit.SECONDS.toMillis(30));

    public UdpRelay(String bindAddress, int bindPort, UDPNetSyslogServer syslogServer,
                    int receiveBufferSize, int maxMessageChars) {
        this.bindPort = bindPort;
        this.syslogServer = syslogServer;
        // The config is changed only when both the server and its config exist. It turns off host
        // checking and structured data and applies the character limit.
        if (syslogServer != null && syslogServer.getConfig() != null) {
            SyslogServerConfigIF syslogServerConfig = syslogServer.getConfig();
            syslogServerConfig.setCheckHost(false);
            syslogServerConfig.setMaxMessageChars(maxMessageChars);
            syslogServerConfig.setUseStructuredData(false);
        }
        this.bindAddress = bindAddress;
        this.receiveBufferSize = receiveBufferSize;
        // A single thread means only one receive loop runs per relay, and it runs alone over the
        // shared packet buffer. The thread name carries the bind address and port.
        executorService = Executors.newSingleThreadExecutor(
                new NamedThreadFactory("UDPRelay-" + bindAddress + ":" + bindPort));
    }

    public synchronized void startListening() throws Exception {
        logger.info("Starting to listen on " + bindAddress + ":" + bindPort);
        // If binding fails, this throws before listening is set, so no loop is submitted.
        socket = new DatagramSocket(bindPort, InetAddress.getByName(bindAddress));
        // Zero or a negative size leaves the socket's default receive buffer untouched.
        if (receiveBufferSize > 0) {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        listening.set(true);
        // One buffer is reused for every datagram. processPacket runs on the loop thread, so each
        // packet is consumed before the next receive overwrites the buffer.
        final byte[] packetDatas = new byte[PACKET_BUFFER_SIZE];
        listeningThread = executorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                while (listening.get()) {
                    // A fresh packet is made on each pass because receive shrinks the packet
                    // length to the datagram just read.
                    DatagramPacket packet = new DatagramPacket(packetDatas, PACKET_BUFFER_SIZE);

                    try {
                        socket.receive(packet);
                        processPacket(syslogServer, packet, bindAddress, packetDatas);
                    } catch (Exception e) {
                        if (!listening.get()) break;	// occurs when .close() is called while in receive()

                        // This could just be related to a malformed packet so just log it and continue listening.
                        socketReceiveErrorsLogger.warn("Exception while receiving packet", e);
                        // With a null session, errors are reported to the server's handlers and
                        // the loop carries on with the next packet.
                        handleException(null, syslogServer, socket.getLocalSocketAddress(), e);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Trims trailing terminators by walking length backwards. For example, the bytes "abc\r\n\0"
     * have a length of 6, which trims to 3. A datagram made only of such bytes trims to 0, and no
     * event is raised for it.
     */
    public void processPacket(UDPNetSyslogServer syslogServer, DatagramPacket dp, String incomingAddress,
                              byte[] receiveData) throws IOException {
        int length = dp.getLength();

        while (length > 0 && (receiveData[(length-1)] == '\n' || receiveData[(length-1)] == 0 || receiveData[(length-1)] == '\r')) {
            length--;
        }

        if (length > 0) {
            // Only the first length bytes of the buffer are parsed. The sender's IP is taken from
            // the packet, and the bind address is recorded separately as the incoming address.
            SyslogServerEventIF event = createEvent(syslogServer.getConfig(), receiveData, length, dp.getAddress());
            event.setIncomingAddress(incomingAddress);
            handleEvent(null, syslogServer, dp, event);
        }
    }

    /**
     * This reflects the flag alone, which is set before the loop task is submitted. isRunning
     * instead tracks whether that task has finished.
     */
    public synchronized boolean isListening() {
        return listening.get();
    }

    /**
     * This stays false before startListening has submitted the loop, and becomes false again once
     * the loop returns or dies.
     */
    public synchronized boolean isRunning() {
        return listeningThread != null && !listeningThread.isDone();
    }

    public synchronized void destroy() {
        logger.info("Stoping UDP relay on " + bindAddress + ":" + bindPort);
        // The flag must be cleared before the socket is closed. Then the exception that close
        // causes inside receive is seen as shutdown, and the loop breaks instead of logging it.
        this.listening.set(false);
        if (null != socket) {
            socket.close();
        }
        // shutdownNow interrupts the loop thread. awaitTermination then gives it up to 5 seconds
        // to finish.
        executorService.shutdownNow();
        try {
            executorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("InterruptedException while waiting for the executor service to terminate");
        }
        // If the loop task has still not completed after the wait, the relay only logs an error;
        // it does not retry.
        if (listeningThread != null && !listeningThread.isDone()) {
            logger.error("Listening thread for UDP relay on " + bindAddress + ":" + bindPort + " was not stopped properly!");
        }
    }

    @Override
    public void run() {
        // This is intentionally left empty, instead we use startListening to handle listening for packets
    }

    @Override
    protected void initialize() throws SyslogRuntimeException {
        // This is intentionally left empty, startListening sets up the socket instead
    }
}
