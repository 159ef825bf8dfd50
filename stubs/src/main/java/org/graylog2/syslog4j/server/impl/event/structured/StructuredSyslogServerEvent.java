/*
 * SHADOWS org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent of
 * org.graylog2:syslog4j 0.9.48: an RFC 5424 message ("<PRI>VERSION TIMESTAMP HOST APP-NAME PROCID
 * MSGID [SD] MSG"), which here also tells whether a timestamp was read from the message
 * (isDateStrippedFromMessage), as the syslog forwarder needs. getStructuredMessage is null when the
 * text does not have that form.
 */
package org.graylog2.syslog4j.server.impl.event.structured;

import java.net.InetAddress;
import java.util.Date;

import org.graylog2.syslog4j.impl.message.structured.StructuredSyslogMessage;
import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class StructuredSyslogServerEvent extends SyslogServerEvent {
    private static final long serialVersionUID = 1L;
    private static final String NIL = "-";

    // No initializers: parse() fills these while the superclass constructor runs.
    protected String applicationName;
    protected String processId;
    protected DateTime dateTime;
    protected DateTimeFormatter dateTimeFormatter;
    protected boolean isDateStrippedFromMessage;
    private StructuredSyslogMessage structuredMessage;

    public StructuredSyslogServerEvent(byte[] message, int length, InetAddress inetAddress) {
        super(message, length, inetAddress);
    }

    public StructuredSyslogServerEvent(String message, InetAddress inetAddress) {
        super(message, inetAddress);
    }

    public DateTimeFormatter getDateTimeFormatter() {
        if (dateTimeFormatter == null) {
            dateTimeFormatter = ISODateTimeFormat.dateTimeParser();
        }
        return dateTimeFormatter;
    }

    public void setDateTimeFormatter(Object dateTimeFormatter) {
        this.dateTimeFormatter = (DateTimeFormatter) dateTimeFormatter;
    }

    /** Header fields after the version, then MSGID, structured data and text for the message. */
    @Override
    protected void parse() {
        super.parse();
        if (!isRfc5424()) {
            return;
        }
        String[] parts = message.split(" ", 5);
        if (parts.length < 5) {
            return;
        }
        if (!NIL.equals(parts[0])) {
            try {
                dateTime = getDateTimeFormatter().withOffsetParsed().parseDateTime(parts[0]);
            } catch (IllegalArgumentException e) {
                return;
            }
            date = dateTime.toDate();
            isDateStrippedFromMessage = true;
        }
        if (!NIL.equals(parts[1])) {
            host = parts[1];
            isHostStrippedFromMessage = true;
        }
        applicationName = parts[2];
        processId = parts[3];
        message = parts[4];
        try {
            structuredMessage = StructuredSyslogMessage.fromString(message);
        } catch (RuntimeException e) {
            structuredMessage = null;
        }
    }

    public boolean isDateStrippedFromMessage() {
        return isDateStrippedFromMessage;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getProcessId() {
        return processId;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public StructuredSyslogMessage getStructuredMessage() {
        return structuredMessage;
    }
}
