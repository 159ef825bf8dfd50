/*
 * Result of a host configuration request: per-host state, an error string, and the request and
 * config identifiers.
 */
package com.vmware.log.forwarder.vsphere.dto;

import java.util.List;

public class ConfigureVsphereHostsResp {
    public List<Host> hosts;
    public String error;
    public String requestStatusId;
    public String vsphereConfigId;
    public boolean configure;
}
