/*
 * SHADOWS org.graylog2.syslog4j.server.impl.AbstractSyslogServerConfig of org.graylog2:syslog4j
 * 0.9.48: the base of every server config of the library, with the three settings the shadowed
 * SyslogServerConfigIF adds. The UDP receive buffer is applied by UDPNetSyslogServer; the plain
 * events the servers make keep the host in the message (checkHost false, as every caller sets it),
 * and the ingestion handler cuts messages longer than maxMessageChars itself.
 */
package org.graylog2.syslog4j.server.impl;

import java.util.ArrayList;
import java.util.List;

import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerEventHandlerIF;

public abstract class AbstractSyslogServerConfig implements SyslogServerConfigIF {
    private static final long serialVersionUID = 1L;

    protected String charSet = CHAR_SET_DEFAULT;
    protected long shutdownWait = THREAD_LOOP_INTERVAL_DEFAULT;
    protected List eventHandlers = new ArrayList();
    protected boolean useStructuredData = USE_STRUCTURED_DATA_DEFAULT;
    protected Object dateTimeFormatter = null;
    protected boolean useDaemonThread = USE_DAEMON_THREAD_DEFAULT;
    protected int threadPriority = THREAD_PRIORITY_DEFAULT;
    protected boolean checkHost = true;
    protected int maxMessageChars = -1;
    protected int udpSocketReceiveBufferSize = -1;

    public abstract Class getSyslogServerClass();

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public long getShutdownWait() {
        return shutdownWait;
    }

    public void setShutdownWait(long shutdownWait) {
        this.shutdownWait = shutdownWait;
    }

    public List getEventHandlers() {
        return eventHandlers;
    }

    public synchronized void addEventHandler(SyslogServerEventHandlerIF eventHandler) {
        eventHandlers.add(eventHandler);
    }

    public synchronized void insertEventHandler(int pos, SyslogServerEventHandlerIF eventHandler) {
        eventHandlers.add(pos, eventHandler);
    }

    public synchronized void removeEventHandler(SyslogServerEventHandlerIF eventHandler) {
        eventHandlers.remove(eventHandler);
    }

    public synchronized void removeAllEventHandlers() {
        eventHandlers.clear();
    }

    public boolean isUseStructuredData() {
        return useStructuredData;
    }

    public void setUseStructuredData(boolean useStructuredData) {
        this.useStructuredData = useStructuredData;
    }

    public boolean isUseDaemonThread() {
        return useDaemonThread;
    }

    public void setUseDaemonThread(boolean useDaemonThread) {
        this.useDaemonThread = useDaemonThread;
    }

    public Object getDateTimeFormatter() {
        return dateTimeFormatter;
    }

    public void setDateTimeFormatter(Object dateTimeFormatter) {
        this.dateTimeFormatter = dateTimeFormatter;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public void setCheckHost(boolean checkHost) {
        this.checkHost = checkHost;
    }

    public void setMaxMessageChars(int maxMessageChars) {
        this.maxMessageChars = maxMessageChars;
    }

    public int getUDPSocketReceiveBufferSize() {
        return udpSocketReceiveBufferSize;
    }

    public void setUDPSocketReceiveBufferSize(int udpSocketReceiveBufferSize) {
        this.udpSocketReceiveBufferSize = udpSocketReceiveBufferSize;
    }
}
