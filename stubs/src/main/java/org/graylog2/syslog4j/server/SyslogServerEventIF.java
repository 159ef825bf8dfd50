/*
 * SHADOWS org.graylog2.syslog4j.server.SyslogServerEventIF of org.graylog2:syslog4j 0.9.48 (no
 * syslog4j on Maven Central has these members): the same event interface plus the text as received
 * after the priority and version (getOriginalMessage) and the local address it came in on, which the
 * ingestion syslog handler and UdpRelay use.
 */
package org.graylog2.syslog4j.server;

import java.util.Date;

import org.graylog2.syslog4j.SyslogCharSetIF;

public interface SyslogServerEventIF extends SyslogCharSetIF {
    public byte[] getRaw();

    public int getFacility();

    public void setFacility(int facility);

    public Date getDate();

    public void setDate(Date date);

    public int getLevel();

    public void setLevel(int level);

    public String getHost();

    public void setHost(String host);

    public boolean isHostStrippedFromMessage();

    public String getMessage();

    public void setMessage(String message);

    public String getOriginalMessage();

    public String getIncomingAddress();

    public void setIncomingAddress(String incomingAddress);
}
