/*
 * SHADOWS org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer of org.graylog2:syslog4j
 * 0.9.48: the UDP syslog server, which here also applies the socket receive buffer size of its
 * config (setUDPSocketReceiveBufferSize). One datagram is one event.
 */
package org.graylog2.syslog4j.server.impl.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.graylog2.syslog4j.SyslogRuntimeException;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.AbstractSyslogServer;

public class UDPNetSyslogServer extends AbstractSyslogServer {
    private static final int RECEIVE_BUFFER_SIZE = 65535;

    protected DatagramSocket ds = null;

    public void initialize() throws SyslogRuntimeException {
    }

    public void shutdown() {
        super.shutdown();
        if (ds != null && !ds.isClosed()) {
            ds.close();
        }
    }

    protected DatagramSocket createDatagramSocket() throws SocketException, UnknownHostException {
        DatagramSocket socket;
        if (syslogServerConfig.getHost() != null) {
            socket = new DatagramSocket(syslogServerConfig.getPort(), InetAddress.getByName(syslogServerConfig.getHost()));
        } else {
            socket = new DatagramSocket(syslogServerConfig.getPort());
        }
        if (syslogServerConfig.getUDPSocketReceiveBufferSize() > 0) {
            socket.setReceiveBufferSize(syslogServerConfig.getUDPSocketReceiveBufferSize());
        }
        return socket;
    }

    public void run() {
        try {
            ds = createDatagramSocket();
            shutdown = false;
        } catch (IOException e) {
            throw new SyslogRuntimeException(e);
        }
        handleInitialize(this);

        byte[] receiveData = new byte[RECEIVE_BUFFER_SIZE];
        while (!shutdown) {
            DatagramPacket dp = new DatagramPacket(receiveData, receiveData.length);
            try {
                ds.receive(dp);
                SyslogServerEventIF event = createEvent(getConfig(), receiveData, dp.getLength(), dp.getAddress());
                handleEvent(null, this, dp, event);
            } catch (IOException e) {
                if (shutdown) {
                    break;
                }
                handleException(null, this, dp.getSocketAddress(), e);
            }
        }
        handleDestroy(this);
    }
}
