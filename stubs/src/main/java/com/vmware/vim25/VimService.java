/*
 * Stand-in for the vSphere SDK's JAX-WS service class (com.vmware.vim25.VimService), written from its
 * callers here. Its service description (vimService.wsdl beside it) was generated from the stand-in
 * VimPortType; callers set the endpoint address (the vCenter URL) on the port's request context.
 */
package com.vmware.vim25;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class VimService {
    private static final QName SERVICE = new QName("urn:vim25", "VimService");
    private static final QName PORT = new QName("urn:vim25", "VimPort");

    private final Service service = Service.create(VimService.class.getResource("vimService.wsdl"), SERVICE);

    public VimPortType getVimPort() {
        return service.getPort(PORT, VimPortType.class);
    }
}
