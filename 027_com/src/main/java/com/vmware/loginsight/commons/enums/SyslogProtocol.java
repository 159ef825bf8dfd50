package com.vmware.loginsight.commons.enums;

import com.vmware.log.forwarder.vsphere.enums.Transport;

public enum SyslogProtocol
{
    /**
     * UDP and TCP default to port 514 and SSL to 1514.
     */
    UDP("udp", Transport.UDP, 514),
    TCP("tcp", Transport.TCP, 514),
    SSL("ssl", Transport.SSL, 1514);
    private String internalName;
    private int defaultPort;
    private Transport transport;
    
    private SyslogProtocol(String internalName,  Transport transport, int defaultPort)
    {
        this.internalName = internalName;
        this.defaultPort = defaultPort;
        this.transport = transport;
    }

    public String getInternalName()
    {
        return this.internalName;
    }
    
    /**
     * The match is case-sensitive. A null or unmatched name returns whenNull.
     */
    public static SyslogProtocol fromInternalName(String internalName, SyslogProtocol whenNull)
    {
        for (SyslogProtocol protocol : SyslogProtocol.values())
        {
            if (protocol.getInternalName().equals(internalName))
            {
                return protocol;
            }
        }
        return whenNull;
    }
    
    public Transport toTransport()
    {
        return this.transport;
    }
    
    public int getDefaultPort()
    {
        return this.defaultPort;
    }
    
    public static SyslogProtocol getDefault()
    {
        return SyslogProtocol.UDP;
    }
    
    /**
     * The lowercased Transport constant name must equal an internal name, otherwise the result is
     * UDP. A null transport throws NullPointerException.
     */
    public static SyslogProtocol forTransport(Transport transport)
    {
        return SyslogProtocol.fromInternalName(transport.name().toLowerCase(), SyslogProtocol.getDefault());
    }
}
