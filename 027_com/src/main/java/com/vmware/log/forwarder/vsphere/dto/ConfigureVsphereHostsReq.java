/*
 * Request body for configuring syslog on ESXi hosts: credentials, which hosts (or allHosts),
 * option flags, and the transport and syslogTarget that Target reads to derive the destination.
 */
package com.vmware.log.forwarder.vsphere.dto;

import com.vmware.log.forwarder.vsphere.enums.Transport;

import java.util.List;

public class ConfigureVsphereHostsReq {
    public VsphereConfigDto credentials;
    public boolean allHosts;
    public List<Host> hosts;
    public boolean configure;
    public boolean overwrite;
    public boolean alwaysReload;
    public boolean ignoreProtoConflict;
    public String requestStatusId;
    public Transport transport;
    public String target;
    public SyslogTarget syslogTarget;
}
