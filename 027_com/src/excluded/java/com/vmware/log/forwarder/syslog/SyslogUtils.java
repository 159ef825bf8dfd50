package com.vmware.log.forwarder.syslog;

import com.vmware.log.forwarder.host.LogForwarderConfigProperties;

import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.graylog2.syslog4j.server.SyslogServerIF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogUtils {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static void logInitialize(SyslogServerIF syslogServer) {
        // String.format runs before logger.debug is called, so the message is built even when
        // debug is off.
        logger.debug(String.format(
                "INIT protocol=%s, host=%s, port=%d",
                syslogServer.getProtocol(), syslogServer.getConfig().getHost(), syslogServer.getConfig().getPort()));
    }

    public static void logDestroy(SyslogServerIF syslogServer) {
        logger.debug(String.format(
                "DESTROY protocol=%s, host=%s, port=%d",
                syslogServer.getProtocol(), syslogServer.getConfig().getHost(), syslogServer.getConfig().getPort()));
    }

    /**
     * The returned address becomes the session object that syslog4j hands back to sessionClosed
     * and exception. The dnsCache lookup happens on every call, whatever the log level.
     */
    public static Object logSessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress) {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
        logger.debug(String.format(
                "SESSION OPENED protocol=%s, source=%s, host=%s, port=%d",
                syslogServer.getProtocol(), LogForwarderConfigProperties.dnsCache.getHostName(inetSocketAddress), inetSocketAddress.getHostString(), inetSocketAddress.getPort()));

        return socketAddress;
    }

    public static void logSessionClosed(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout) {
        // Nothing is logged when no session object was returned at open.
        if (session == null) {
            return;
        }

        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
        logger.debug(String.format(
                "SESSION CLOSED protocol=%s, source=%s, host=%s, port=%d",
                syslogServer.getProtocol(), LogForwarderConfigProperties.dnsCache.getHostName(inetSocketAddress), inetSocketAddress.getHostString(), inetSocketAddress.getPort()));
    }

    public static void logException(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
        // Logged at error with the stack trace, unlike the debug-level session events.
        logger.error(String.format(
                "EXCEPTION protocol=%s, source=%s, host=%s, port=%d",
                syslogServer.getProtocol(), LogForwarderConfigProperties.dnsCache.getHostName(inetSocketAddress), inetSocketAddress.getHostString(), inetSocketAddress.getPort()),
                exception);
    }
}
