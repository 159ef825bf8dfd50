/*
 * Carries a list of hosts together with an error message string.
 */
package com.vmware.log.forwarder.vsphere.dto;

import java.util.List;

public class GetVsphereHostsResp {
    public List<Host> hosts;
    public String error;
}
