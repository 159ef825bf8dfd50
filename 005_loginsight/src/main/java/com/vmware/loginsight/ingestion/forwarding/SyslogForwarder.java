/*
 * Sends queued log batches to one syslog target using TCP with newline framing, TCP with
 * octet-count framing, or UDP with one datagram per message. forward picks the transport, encodes
 * the batch, and hands the payload to trySend. trySend retries with growing delays until the send
 * succeeds or the thread is interrupted. The TCP and UDP sockets are created lazily, replaced
 * after a failure, and touched only while socketLock is held.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Forwards messages as syslog messages over UDP or TCP.
 */
public class SyslogForwarder extends BaseForwarder {

    private static final Logger logger = CustomLogger.getLogger(SyslogForwarder.class);
    /**
     * Used when the target definition has no transport protocol set.
     */
    private static final EventTargetDef.TransportProtocol DEFAULT_TRANSPORT_PROTOCOL
            = EventTargetDef.TransportProtocol.TCP;

    /**
     * Connection state shared by the send paths. All four fields are read and written only inside
     * synchronized(socketLock).
     */
    private Socket tcpSocket;
    private DatagramSocket udpSocket;
    private PrintWriter outputStream;
    private DatagramPacket datagramPacket;

    /**
     * SOCKET CONNECT TIMEOUT.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 30000;

    /**
     * Target settings copied from the configuration.
     */
    private final String name;
    private final String host;
    private final int port;

    /**
     * Serialises socket creation, replacement and writes, so two sends never interleave on one
     * connection.
     */
    private final Object socketLock = new Object();

    /**
     * Length Constants.
     */
    protected static final int SYSLOG_HOSTNAME_MAXLEN = 255;
    protected static final int SYSLOG_APPNAME_MAXLEN = 48;
    protected static final int SYSLOG_PROCID_MAXLEN = 128;
    protected static final int SYSLOG_MSGID_MAXLEN = 32;
    protected static final int SYSLOG_SD_NAME_MAXLEN = 32;
    /**
     * 56 * 1024 = 57344 bytes. Encoded UDP messages are cut to this many UTF-8 bytes.
     */
    private static final int MAX_UDP_MESSAGE_LENGTH = 56 * 1024;

    /**
     * An encoded TCP payload together with how many log messages it contains, for the forwarded
     * count.
     */
    protected class EncodedPack {

        final String encodedMessages;
        final int messageCount;

        public EncodedPack(String encodedMessages, int messageCount) {
            this.encodedMessages = encodedMessages;
            this.messageCount = messageCount;
        }
    }

    public SyslogForwarder(EventTargetDef config) throws Exception {
        this(config, null);
    }

    /**
     * Simple constructor that will read some config and initialize a connection.
     *
     * @param config Definition of event targets must be set up
     * @throws Exception Thrown when class instantiation failed
     */
    public SyslogForwarder(EventTargetDef config, EventForwarderStatus initialStatus) throws Exception {
        // Only copies target settings. No socket is opened until the first send.
        super(config, initialStatus);
        this.name = config.name;
        this.host = config.host;
        this.port = config.port;
    }

    /**
     * This method will be called when the pending queue had any pending messages.
     * It is normal that this function will be called with no data to forward.
     * Keep in mind, this operation is expected to throw InterruptedException when
     * current thread is interrupted.
     */
    @Override
    protected void forward(PendingMessages pendingMessages) throws InterruptedException {
        // Empty batches are expected and skip encoding and sending entirely.
        if (pendingMessages.getMessagesSize() == 0) {
            return;
        }
        EventTargetDef.TransportProtocol transportProtocol = config.getTransportProtocol() == null ? DEFAULT_TRANSPORT_PROTOCOL
                : config.getTransportProtocol();
        // forwarded() is reached only after trySend returns, which happens only once the send has
        // succeeded.
        if (transportProtocol.equals(EventTargetDef.TransportProtocol.TCP)) {
            EncodedPack encodedPack = encodeSyslogForTCP(pendingMessages.getMessages());
            if (!encodedPack.encodedMessages.isEmpty()) {
                trySend(encodedPack.encodedMessages, true);
            }
            forwarded(encodedPack.messageCount);
        } else if (transportProtocol.equals(EventTargetDef.TransportProtocol.TCP_OCTET)) {
            // Frames are concatenated with no separator, so each length prefix alone marks where a
            // message ends.
            EncodedPack encodedPack = encodeSyslogOctetFramingForTCP(pendingMessages.getMessages());
            if (!encodedPack.encodedMessages.isEmpty()) {
                trySend(encodedPack.encodedMessages, true);
            }
            forwarded(encodedPack.messageCount);
        } else {
            // Each message is sent and retried on its own, so a failure stalls only the datagram
            // at hand. The count equals the number of messages sent.
            List<String> messages = encodeSyslogForUDP(pendingMessages.getMessages());
            int forwardCount = 0;
            for (String message : messages) {
                trySend(message, false);
                forwardCount++;
            }
            forwarded(forwardCount);
        }
    }

    protected void trySend(String encodedString, boolean isTCP) throws InterruptedException {
        // Zero means the first attempt runs immediately and reuses any existing connection.
        long retryTimeoutMillis = 0;
        boolean newConnection = false;
        // Loops until a send succeeds. An interrupt during Thread.sleep escapes as
        // InterruptedException, which is the only other way out.
        do {
            if (retryTimeoutMillis != 0) {
                logger.info("Waiting for " + retryTimeoutMillis + "ms before retrial.");
                Thread.sleep(retryTimeoutMillis);
                logger.info("Retry forwarding the previous data pack to target \'" + this.name + "\'.");
            }
            boolean success = (isTCP
                    ? sendSyslogMessageTCP(encodedString, newConnection)
                    : sendSyslogMessageUDP(encodedString, newConnection));
            if (success) {
                return;
            } else {
                // After any failure, every later attempt first discards and rebuilds the socket.
                newConnection = true;
            } // TCP/UDP send failed, re-establish connection.
            // The next delay is derived from the previous delay and MAX_RETRIAL_TIMEOUT_MILLIS.
            retryTimeoutMillis = ForwarderUtils.getNextRetrialTimeoutMillis(retryTimeoutMillis,
                    MAX_RETRIAL_TIMEOUT_MILLIS);
            // The forwarder reports PENDING while it waits. This method does not change the state
            // back on success.
            setCurrentState(EventForwarderStatus.State.PENDING);
        } while (true);
    }

    /**
     * Returns false instead of throwing, so that trySend can decide whether to retry.
     */
    private Boolean sendSyslogMessageTCP(String encodedMessages, Boolean newConnection) {
        Boolean result = false;
        synchronized (socketLock) {
            try {
                PrintWriter output = getOutputStream(newConnection);
                output.write(encodedMessages);
                // PrintWriter swallows IO errors, and checkError is the only way to see them. The
                // call also flushes the BufferedWriter, which is what actually pushes the data
                // onto the socket.
                if (output.checkError()) {
                    throw new IOException("Error has been encountered while writing to the stream.");
                }
                result = true;
            } catch (UnknownHostException e) {
                logger.error(String.format("Could not connect to host: %s:%s. Retrial will follow soon. Error: %s", host,
                        port, e.getMessage()));
            } catch (IOException e) {
                logger.error("Couldn't send message. Retrial will follow soon. Error: " + e.getMessage());
            }
        }
        return result;
    }

    private Boolean sendSyslogMessageUDP(String encodedMessage, Boolean newConnection) {
        Boolean result = false;
        synchronized (socketLock) {
            try {
                // Encoded as UTF-8, which matches the byte budget that encodeSyslogForUDP
                // truncates to.
                byte[] output = encodedMessage.getBytes(StandardCharsets.UTF_8);
                // A retry closes the old socket and ignores close errors, so that a fresh socket
                // is created below.
                if (newConnection) {
                    try {
                        udpSocket.close();
                    } catch (Exception e) {
                    }
                    udpSocket = null;
                }
                if (udpSocket == null || udpSocket.isClosed()) {
                    udpSocket = new DatagramSocket();
                }
                // Create datagram packet, destination is target host.
                if (datagramPacket == null) {
                    // The host is resolved only when the packet is first built. Later sends reuse
                    // that packet and replace only its payload, so the destination address stays
                    // as first resolved.
                    datagramPacket = new DatagramPacket(output, output.length, InetAddress.getByName(host), port);
                } else {
                    // Reuse datagram packet instance.
                    datagramPacket.setData(output);
                    datagramPacket.setLength(output.length);
                }
                udpSocket.send(datagramPacket);
                result = true;
            } catch (UnknownHostException e) {
                logger.error(String.format("Could not connect to host: %s:%s. Retrial will follow soon. Error: %s", host,
                        port, e.getMessage()));
            } catch (IOException e) {
                logger.error("Couldn't send message. Retrial will follow soon. Error: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Each message is constructed with the target's formatted tags added and is terminated by a
     * newline. Tags are reformatted for every message.
     */
    protected EncodedPack encodeSyslogForTCP(List<LogMessage> messages) {
        StringBuilder sb = new StringBuilder();
        int encodedMessageCount = 0;
        for (LogMessage logMessage : messages) {
            SyslogMessage syslogMessage = SyslogMessage.createInstance(logMessage, config);
            syslogMessage.addFields(formatTags(config.getTags()), "");
            sb.append(syslogMessage.construct());
            sb.append('\n');
            encodedMessageCount++;
        }
        return new EncodedPack(sb.toString(), encodedMessageCount);
    }

    /**
     * Each frame is "<UTF-8 byte length> <message>". For example, "héllo" is 5 characters but 6
     * bytes, so it is written as "6 héllo".
     */
    protected EncodedPack encodeSyslogOctetFramingForTCP(List<LogMessage> messages) {
        StringBuilder sb = new StringBuilder();
        int encodedMessageCount = 0;
        for (LogMessage logMessage : messages) {
            SyslogMessage syslogMessage = SyslogMessage.createInstance(logMessage, config);
            syslogMessage.addFields(formatTags(config.getTags()), "");
            String data = syslogMessage.construct();
            byte[] buffer = data.getBytes(StandardCharsets.UTF_8);
            // The prefix is the byte length, not the character length.
            sb.append(buffer.length);
            sb.append(' ');
            sb.append(data);
            encodedMessageCount++;
        }
        return new EncodedPack(sb.toString(), encodedMessageCount);
    }

    /**
     * Returns one string per input message, each cut to at most MAX_UDP_MESSAGE_LENGTH UTF-8
     * bytes. The builder is reused and cleared after each message.
     */
    protected List<String> encodeSyslogForUDP(List<LogMessage> messages) {
        StringBuilder sb = new StringBuilder();
        List<String> encodedMessages = new ArrayList<>();
        for (LogMessage logMessage : messages) {
            SyslogMessage syslogMessage = SyslogMessage.createInstance(logMessage, config);
            syslogMessage.addFields(formatTags(config.getTags()), "");
            sb.append(syslogMessage.construct());
            // Truncate so the message fits into a single UDP datagram.
            int byteCount = 0;
            int cut = 0;
            // Walks the string by code point and adds up the UTF-8 length, so a cut never splits a
            // character or a surrogate pair.
            while (cut < sb.length()) {
                int cp = sb.codePointAt(cut);
                // UTF-8 byte count by code point range: below 0x80 takes 1 byte, below 0x800 takes
                // 2, below 0x10000 takes 3, and anything higher takes 4.
                int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
                // For example, with 57343 bytes already counted and a next character of 'é' (2
                // bytes), 57345 exceeds 57344, so the cut stops at 57343.
                if (byteCount + len > MAX_UDP_MESSAGE_LENGTH) {
                    break;
                }
                byteCount += len;
                cut += Character.charCount(cp);
            }
            // Drops the characters that did not fit. A message within the limit is kept whole.
            sb.setLength(cut);
            encodedMessages.add(sb.toString());
            sb.setLength(0);
        }
        return encodedMessages;
    }

    /**
     * Must be called while holding socketLock. On a retry the current socket is closed and dropped
     * before a new one is made.
     */
    private PrintWriter getOutputStream(Boolean newConnection) throws IOException {
        if (newConnection && tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException e) {
            }
            tcpSocket = null;
        }
        // Reconnects when no socket exists or the current one is closed.
        if (tcpSocket == null || tcpSocket.isClosed()) {
            establishTCPConnection();
        }
        return this.outputStream;
    }

    private void establishTCPConnection() throws IOException {
        try {
            // SSL connections come from UrlConnectionManager, which applies the target's
            // certificate-verification flag. A certificate error is rethrown as IOException so
            // that the normal retry path handles it.
            if (config.getSSLEnabled()) {
                try {
                    this.tcpSocket = UrlConnectionManager.createSslConnection(host, port, config.isVerifySslCertificate());
                } catch (CustomCertificateException e) {
                    logger.error("Error untrusted certificate", e);
                    throw new IOException("Error untrusted certificate", e);
                }
            } else {
                this.tcpSocket = new Socket();
                // The 30 s connect timeout applies only to the plain TCP path.
                this.tcpSocket.connect(new InetSocketAddress(InetAddress.getByName(host), port), SOCKET_CONNECT_TIMEOUT);
            }
            // The writer buffers in memory, and nothing reaches the socket until checkError
            // flushes it.
            this.outputStream = new PrintWriter(
                    new BufferedWriter(
                            new OutputStreamWriter(this.tcpSocket.getOutputStream(), Charset.forName("UTF-8"))));
        } catch (IOException e) {
            // On failure, both the writer and the socket are closed and set to null, so that the
            // next send starts a new connection instead of using a half-built one.
            if (outputStream != null) {
                outputStream.close();
            }
            if (tcpSocket != null && tcpSocket.isClosed() == false) {
                try {
                    tcpSocket.close();
                } catch (IOException ex) {
                }
            }
            outputStream = null;
            tcpSocket = null;
            throw e;
        }
    }

    /**
     * Remove special symbols from user tags.
     *
     * @param tags map of tags
     * @return map of formatted tags
     */
    private Map<String, String> formatTags(Map<String, String> tags) {
        // Tags whose name formats to null are dropped. Every kept value goes through
        // formatFieldValue.
        Map<String, String> formattedTags = new HashMap<>();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            String tagName = SyslogMessage.formatFieldName(tag.getKey());
            if (tagName != null) {
                formattedTags.put(tagName, SyslogMessage.formatFieldValue(tag.getValue()));
            }
        }
        return formattedTags;
    }
}
