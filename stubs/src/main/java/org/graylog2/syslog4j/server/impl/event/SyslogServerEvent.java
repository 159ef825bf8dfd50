/*
 * SHADOWS org.graylog2.syslog4j.server.impl.event.SyslogServerEvent of org.graylog2:syslog4j
 * 0.9.48: one received syslog message, which here also keeps the RFC 5424 version (-1 for RFC 3164
 * messages), the text after the priority and version as received (getOriginalMessage) and the local
 * address it came in on. The host stays in the message (see AbstractSyslogServerConfig).
 */
package org.graylog2.syslog4j.server.impl.event;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;

import org.graylog2.syslog4j.SyslogConstants;
import org.graylog2.syslog4j.server.SyslogServerEventIF;

public class SyslogServerEvent implements SyslogServerEventIF {
    private static final long serialVersionUID = 1L;

    protected String charSet = SyslogConstants.CHAR_SET_DEFAULT;
    protected String rawString = null;
    protected byte[] rawBytes = null;
    protected int rawLength = -1;
    protected Date date = null;
    protected int level = -1;
    protected int facility = -1;
    protected String host = null;
    protected boolean isHostStrippedFromMessage = false;
    protected String message = null;
    protected InetAddress inetAddress = null;
    protected int version = -1;
    protected String originalMessage = null;
    protected String incomingAddress = null;

    protected SyslogServerEvent() {
    }

    public SyslogServerEvent(String message, InetAddress inetAddress) {
        initialize(message, inetAddress);
        parse();
    }

    public SyslogServerEvent(byte[] message, int length, InetAddress inetAddress) {
        initialize(message, length, inetAddress);
        parse();
    }

    protected void initialize(String message, InetAddress inetAddress) {
        this.rawString = message;
        this.rawLength = message.length();
        this.inetAddress = inetAddress;
        this.message = message;
    }

    protected void initialize(byte[] message, int length, InetAddress inetAddress) {
        this.rawBytes = message;
        this.rawLength = length;
        this.inetAddress = inetAddress;
        try {
            this.message = new String(message, 0, length, charSet);
        } catch (UnsupportedEncodingException e) {
            this.message = new String(message, 0, length);
        }
    }

    /** Reads "<PRI>" and, for RFC 5424, the version digits and the space after them. */
    protected void parsePriority() {
        if (!message.startsWith("<")) {
            return;
        }
        int end = message.indexOf('>');
        if (end < 2 || end > 4) {
            return;
        }
        int priority;
        try {
            priority = Integer.parseInt(message.substring(1, end));
        } catch (NumberFormatException e) {
            return;
        }
        facility = priority >> 3;
        level = priority & 7;
        message = message.substring(end + 1);

        int digits = 0;
        while (digits < message.length() && digits < 3 && Character.isDigit(message.charAt(digits))) {
            digits++;
        }
        if (digits > 0 && digits < message.length() && message.charAt(digits) == ' ') {
            version = Integer.parseInt(message.substring(0, digits));
            message = message.substring(digits + 1);
        }
    }

    protected void parseDate() {
        // Always the time of parsing in this stub. The library's plain event first tries to read
        // an RFC 3164 timestamp at the start of the message, and uses the current time only when
        // it finds none.
        date = new Date();
    }

    /**
     * Does nothing in this stub, so a plain event's host stays null and the host name stays in the
     * message. The library's version takes the first word of the message as the host.
     */
    protected void parseHost() {
    }

    protected void parse() {
        int end = message.length();
        while (end > 0 && (message.charAt(end - 1) == '\n' || message.charAt(end - 1) == '\r' || message.charAt(end - 1) == 0)) {
            end--;
        }
        message = message.substring(0, end);
        parsePriority();
        originalMessage = message;
        parseDate();
        parseHost();
    }

    public int getFacility() {
        return facility;
    }

    public void setFacility(int facility) {
        this.facility = facility;
    }

    public byte[] getRaw() {
        if (rawString != null) {
            return rawString.getBytes();
        }
        if (rawBytes.length == rawLength) {
            return rawBytes;
        }
        byte[] raw = new byte[rawLength];
        System.arraycopy(rawBytes, 0, raw, 0, rawLength);
        return raw;
    }

    public int getRawLength() {
        return rawLength;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isHostStrippedFromMessage() {
        return isHostStrippedFromMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public int getVersion() {
        return version;
    }

    public boolean isRfc5424() {
        return version >= 0;
    }

    public String getOriginalMessage() {
        return originalMessage;
    }

    public String getIncomingAddress() {
        return incomingAddress;
    }

    public void setIncomingAddress(String incomingAddress) {
        this.incomingAddress = incomingAddress;
    }
}
