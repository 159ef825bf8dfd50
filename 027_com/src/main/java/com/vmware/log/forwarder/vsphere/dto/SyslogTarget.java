/*
 * Holds a syslog destination address with one port per transport, defaulting to 514 for TCP and
 * UDP and 1514 for SSL.
 */
package com.vmware.log.forwarder.vsphere.dto;

import com.vmware.log.forwarder.vsphere.enums.Transport;

public class SyslogTarget {
    public String address;
    public int syslogTcpPort = 514;
    public int syslogUdpPort = 514;
    public int syslogSslPort = 1514;

    public SyslogTarget() {
    }

    public SyslogTarget(String address, int syslogTcpPort, int syslogUdpPort, int syslogSslPort) {
        this();
        this.address = address;
        this.syslogTcpPort = syslogTcpPort;
        this.syslogUdpPort = syslogUdpPort;
        this.syslogSslPort = syslogSslPort;
    }

    /**
     * Any transport other than SSL or TCP gets the UDP port; a null transport throws
     * NullPointerException in the switch.
     */
    public int getSyslogPort(Transport transport) {
        switch (transport) {
            case SSL:
                return syslogSslPort;
            case TCP:
                return syslogTcpPort;
            default:
                return syslogUdpPort;
        }
    }
}
