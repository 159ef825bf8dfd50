/*
 * Sends one test event to a forwarding target to confirm it accepts data, and checks that a target
 * host does not resolve to this node or another cluster node. The syslog path chooses a UDP
 * datagram, octet-counted TCP or plain newline-framed TCP (TLS when enabled) from the target's
 * transport; the ingestion API path escapes the text into a JSON body and POSTs it. Both paths
 * build their text with generateTestEventMessage and return what was sent, turning every failure
 * into a ForwarderException with a localized message. validateNoLoopback resolves the host and
 * compares the address with localhost, a NetUtils address check and every daemon address in the
 * distributed config.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;

public class EventTargetValidator {
    private final static Logger logger = CustomLogger.getLogger(EventTargetValidator.class);
    /**
     * Literal 'Z' suffix; the formatter in generateTestEventMessage is set to UTC so the suffix
     * matches the time shown.
     */
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON_UTF_8 = "application/json; charset=utf-8";

    /**
     * Only SYSLOG and RAW pass; RAWPlus, CFAPI and UNKNOWN raise the unsupported-forwarder error
     * before any network use.
     */
    public static String validateHostConnectionSyslog(EventTargetDef eventTargetDef, String currentHost)
            throws ForwarderException, CustomCertificateException {
        if (!eventTargetDef.getProtocol().equals(EventTargetDef.ProtocolType.SYSLOG) &&
                !eventTargetDef.getProtocol().equals(EventTargetDef.ProtocolType.RAW)) {
            throw new ForwarderException(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.selectedForwarderNotSupported"));
        }

        String message = generateTestEventMessage(eventTargetDef, currentHost);
        // The enum constant is the receiver, so a null transport compares false here and falls
        // through to plain TCP.
        if (EventTargetDef.TransportProtocol.UDP.equals(eventTargetDef.getTransportProtocol())) {
            return testSyslogUDP(eventTargetDef.getHost(), eventTargetDef.getPort(), message);
        } else if (EventTargetDef.TransportProtocol.TCP_OCTET.equals(eventTargetDef.getTransportProtocol())) {
            byte[] buffer;
            try {
                buffer = message.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ignore) {
                throw new ForwarderException(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.selectedForwarderNotSupported"));
            }
            // Octet counting prefixes the UTF-8 byte count, not the character count, and the count
            // includes the trailing newline: "héllo\n" is 6 characters but 7 bytes, giving "7
            // héllo\n".
            String data = buffer.length + " " + message;
            return testSyslogTCP(eventTargetDef, data);
        }
        // TCP or null transport: the message is sent as is, ending in the newline added by
        // generateTestEventMessage.
        return testSyslogTCP(eventTargetDef, message);
    }

    public static String validateHostConnectionCFAPI(EventTargetDef eventTargetDef, String currentHost)
            throws ForwarderException, CustomCertificateException {
        // Only CFAPI targets are tested here; all other protocols get the unsupported-forwarder
        // error.
        if (eventTargetDef.getProtocol().equals(EventTargetDef.ProtocolType.CFAPI)) {
            return testCFAPIConnection(eventTargetDef, currentHost);
        }
        throw new ForwarderException(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.selectedForwarderNotSupported"));
    }
    
    public static void validateNoLoopback(String name, String host, DistributedConfig distConfig) throws ConfigurationException {
        final String MAGIC_TARGET_NAME_PREFIX = "experimental-magic-target";

        final String CURRENT_NODE_JUSTIFICATION = I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.currentNodeJustification");
        final String CLUSTER_NODE_JUSTIFICATION = I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.clusterNodeJustification");

        boolean loopsBack = false;
        String loopingBackJustification = null;

        // Names starting with this prefix skip every check and are never reported as looping back.
        if (StringUtils.notEmpty(name) && name.startsWith(MAGIC_TARGET_NAME_PREFIX)) {
            return;
        }
        // The empty Exceptions only jump out of the try block, with loopsBack and the
        // justification already set. Any other exception, including a host that cannot be
        // resolved, is also swallowed and leaves loopsBack false, so the method returns normally.
        try {
            String hostIPAddress = InetAddress.getByName(host).getHostAddress();
            if (NetUtils.equalIPs(hostIPAddress, NetUtils.LOCALHOST)) {
                loopsBack = true;
                loopingBackJustification = CURRENT_NODE_JUSTIFICATION;
                throw new Exception();
            } else if (NetUtils.containsIp(hostIPAddress)) {
                loopsBack = true;
                loopingBackJustification = CURRENT_NODE_JUSTIFICATION;
                throw new Exception();
            }
            List<String> clusterNodes = getNodesForConfig(distConfig);
            for (String node : clusterNodes) {
                if (NetUtils.equalIPs(node, hostIPAddress)) {
                    loopsBack = true;
                    loopingBackJustification = CLUSTER_NODE_JUSTIFICATION;
                    throw new Exception();
                }
            }
        } catch (Exception ignore) {
        }

        // Thrown after the catch block so that catch (Exception) cannot swallow the
        // ConfigurationException.
        if (loopsBack) {
            assert (loopingBackJustification != null) : "An intelligible justification is expected here.";
            throw new ConfigurationException(loopingBackJustification);
        }
    }

    private static String testCFAPIConnection(EventTargetDef eventTargetDef, String currentHost)
            throws CustomCertificateException, ForwarderException {
        String origText = "";
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON_UTF_8);

        // trim removes the trailing newline that generateTestEventMessage appends, which would
        // otherwise sit inside the JSON string.
        origText = generateTestEventMessage(eventTargetDef, currentHost).trim();
        // Order matters: escaping quotes first would add backslashes that this line then doubles.
        // With backslashes first, say "hi" C:\x becomes say \"hi\" C:\\x.
        origText = origText.replace("\\", "\\\\"); // first escape the escaping character so it doesn't break anything
        origText = origText.replace("\"", "\\\"");  // escape double quotes

        String json = "{\"messages\":[{\"text\":\"" + origText + "\"}]}";

        UrlConnectionManager.HTTPResponse response = UrlConnectionManager.doHttpRequest(ForwarderUtils.constructCFAPIUrl(eventTargetDef),
                UrlConnectionManager.RequestType.POST,
                json,
                headers,
                eventTargetDef.isVerifySslCertificate());
        // A -1 code from the connection manager is handled as no connection at all, separate from
        // a bad HTTP status.
        if (response.responseCode == -1) {
            logger.error("Failed connection with " + eventTargetDef.getHost() + ":" + Long.toString(eventTargetDef.getPort()) + ".");
            String message = I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.failedConnectionCode",
                    eventTargetDef.getHost(), Long.toString(eventTargetDef.getPort()));
            throw new ForwarderException(message);
        } else if(response.responseCode < 200 || response.responseCode >= 400) {
            throw new ForwarderException(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.failedConnectionCodeReturn",
                    eventTargetDef.getHost(), Long.toString(eventTargetDef.getPort()), response.responseCode));
        }
        // Returns the trimmed, escaped text placed in the JSON body, not the raw generated
        // message.
        return origText;
    }

    /**
     * Connects with TLS through the connection manager when SSL is enabled, otherwise with a plain
     * socket that uses DEFAULT_TIMEOUT for both connect and reads. Nothing is read back, so
     * success means only that the bytes were written without error; the socket is closed in
     * finally on every path.
     */
    private static String testSyslogTCP(EventTargetDef eventTargetDef, String testMessage) throws ForwarderException, CustomCertificateException {
        Socket socket = null;
        try {
            if (eventTargetDef.getSSLEnabled()) {
                socket = UrlConnectionManager.createSslConnection(eventTargetDef.getHost(), eventTargetDef.getPort(),  eventTargetDef.isVerifySslCertificate());
            } else {
                socket = new Socket();
                socket.setSoTimeout((int)UrlConnectionManager.DEFAULT_TIMEOUT);
                socket.connect(new InetSocketAddress(eventTargetDef.getHost(), eventTargetDef.getPort()), (int)UrlConnectionManager.DEFAULT_TIMEOUT);
            }
            PrintWriter output = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream(), Charset.forName("UTF-8"))));
            output.write(testMessage);
            // checkError() also flushes the buffered message to the socket
            if (output.checkError()) {
                throw new IOException("Error has been encountered while writing to the stream.");
            }
        } catch (UnknownHostException e) {
            String message = I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.ipNotDetermined");
            logger.error(message, e);
            throw new ForwarderException(message);
        } catch (IOException e) {
            String message = I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.failedConnectionCode",
                    eventTargetDef.getHost(), Long.toString(eventTargetDef.getPort()));
            logger.error(message, e);
            throw new ForwarderException(message);
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
            }
        }
        return testMessage;
    }

    /**
     * UDP has no connection or reply, so success means only that the datagram was handed to the
     * socket; a host with no listener is not detected. Name resolution or send failures become
     * ForwarderException, and the socket is closed in finally.
     */
    private static String testSyslogUDP(String host, int port, String testMessage) throws ForwarderException {
        DatagramSocket udpSocket = null;
        try {
            byte[] output = testMessage.getBytes("UTF-8");
            udpSocket = new DatagramSocket();
            DatagramPacket datagramPacket = new DatagramPacket(output, output.length, InetAddress.getByName(host), port);
            udpSocket.send(datagramPacket);
        } catch (UnknownHostException e) {
            String message = I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.ipNotDetermined");
            logger.error(message, e);
            throw new ForwarderException(message);
        } catch (IOException e) {
            String message = I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.failedConnectionCode",
                    host, Long.toString(port));
            logger.error(message, e);
            throw new ForwarderException(message);
        } finally {
            if (udpSocket != null) {
                udpSocket.close();
            }
        }
        return testMessage;
    }

    protected static String generateTestEventMessage(EventTargetDef eventTargetDef, String currentHost) {
        // The same millisecond value feeds the formatted timestamp in the text and the LogMessage
        // below.
        Long currentTimestamp = System.currentTimeMillis();
        // [timestamp] current-hostname sent test message to target-hostname:port using protocol using TransportProtocol. as test for target eventTargetDef.getName() tag:tag1:tagValue tag2:tagValue2
        SimpleDateFormat timestampFormat = new SimpleDateFormat(TIMESTAMP_PATTERN);
        // Without this the pattern's literal 'Z' would follow local time.
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = timestampFormat.format(currentTimestamp);
        String tags = "";
        // The tag segment, with its trailing space, is added only when tags exist and render to a
        // non-empty string; otherwise the placeholder receives "".
        if (eventTargetDef.getTags() != null && StringUtils.notEmpty(eventTargetDef.getTagsAsString())) {
            tags = "(" + I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.eventForwardingTestMessageTagString") 
                            + " " + eventTargetDef.getTagsAsString() + ") ";
        }
        String msg = I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetValidator.eventForwardingTestMessage",
                timestamp,
                currentHost,
                eventTargetDef.getHost(),
                Integer.toString(eventTargetDef.getPort()),
                eventTargetDef.getProtocol(),
                eventTargetDef.getTransportProtocol() == null ? "" : eventTargetDef.getTransportProtocol(),
                tags,
                eventTargetDef.getName());
        Map<String, LogField> logFields = new HashMap<String, LogField>();
        // Carries the sending host as a "hostname" string field on the LogMessage built from the
        // text.
        logFields.put("hostname", new LogField(FieldType.STRING, currentHost, FieldFlag.DEFAULT, -1));
        LogMessage message = new LogMessage(currentTimestamp, msg, logFields);
        // The trailing newline ends the event for plain TCP syslog; the CFAPI path trims it off.
        return message.getOriginalText() + "\n";
    }
    
    /**
     * Collects the host address of each daemon socket in the distributed config, in config order,
     * sized to the daemon count.
     */
    private static List<String> getNodesForConfig(DistributedConfig config) {
        List<String> nodeNames = new ArrayList<String>(config.getDaemons().size());

        for (DaemonInfo d: config.getDaemons()) {
            nodeNames.add(d.getSocket().getAddress().getHostAddress());
        }
        return nodeNames;
    }
}
