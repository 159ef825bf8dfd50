/*
 * Pairs a transport with a port. The one-argument constructor leaves port at 0 until the caller
 * sets it, as Target.toProtocol does.
 */
package com.vmware.log.forwarder.vsphere.dto;

import com.vmware.log.forwarder.vsphere.enums.Transport;

public class Protocol
{
    public Transport transport;

    public int port;

    public Protocol() {}

    public Protocol(Transport transport) {
        this();
        this.transport = transport;
    }
}
