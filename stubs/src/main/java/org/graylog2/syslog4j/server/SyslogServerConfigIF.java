/*
 * SHADOWS org.graylog2.syslog4j.server.SyslogServerConfigIF of org.graylog2:syslog4j 0.9.48 (no
 * syslog4j on Maven Central has these members): the same server settings plus whether the host is
 * taken out of the message, the longest message the server takes and the UDP socket receive buffer,
 * which SyslogIngestionServer and UdpRelay set.
 */
package org.graylog2.syslog4j.server;

import java.util.List;

import org.graylog2.syslog4j.SyslogCharSetIF;
import org.graylog2.syslog4j.SyslogConstants;
import org.graylog2.syslog4j.SyslogRuntimeException;

public interface SyslogServerConfigIF extends SyslogConstants, SyslogCharSetIF {
    public Class getSyslogServerClass();

    public String getHost();

    public void setHost(String host) throws SyslogRuntimeException;

    public int getPort();

    public void setPort(int port) throws SyslogRuntimeException;

    public boolean isUseDaemonThread();

    public void setUseDaemonThread(boolean useDaemonThread);

    public int getThreadPriority();

    public void setThreadPriority(int threadPriority);

    public List getEventHandlers();

    public long getShutdownWait();

    public void setShutdownWait(long shutdownWait);

    public void addEventHandler(SyslogServerEventHandlerIF eventHandler);

    public void insertEventHandler(int pos, SyslogServerEventHandlerIF eventHandler);

    public void removeEventHandler(SyslogServerEventHandlerIF eventHandler);

    public void removeAllEventHandlers();

    public boolean isUseStructuredData();

    public void setUseStructuredData(boolean useStructuredData);

    public Object getDateTimeFormatter();

    public void setDateTimeFormatter(Object dateTimeFormatter);

    public void setCheckHost(boolean checkHost);

    public void setMaxMessageChars(int maxMessageChars);

    public void setUDPSocketReceiveBufferSize(int udpSocketReceiveBufferSize);
}
