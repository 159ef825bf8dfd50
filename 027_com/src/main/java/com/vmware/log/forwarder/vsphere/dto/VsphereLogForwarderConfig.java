/*
 * Wraps the list of vCenter settings in a single object.
 */
package com.vmware.log.forwarder.vsphere.dto;

import java.util.List;

public class VsphereLogForwarderConfig {
    public List<VsphereConfigDto> vsphereConfigs;
}
