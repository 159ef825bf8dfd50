/*
 * Stored settings for one vCenter: id, hostname and login credentials, whether ESXi hosts are
 * auto-configured and vSphere events enabled, the target and syslog protocol, an org id and user
 * tags.
 */
package com.vmware.log.forwarder.vsphere.dto;

import com.vmware.log.forwarder.vsphere.enums.SyslogProtocol;

public class VsphereConfigDto {

    public String id;
    public String hostname;
    public String username;
    public String password;
    public boolean autoConfigureEsxiHosts;
    public boolean vsphereEventsEnabled;
    public String target;
    public SyslogProtocol syslogProtocol;
    public String cspOrgId;
    public String userTags;
    public Boolean esxiHostsWereConfigured;

    /**
     * Prints every field except the password, which appears only as asterisks.
     * esxiHostsWereConfigured is a Boolean, so it can be null and then prints as null.
     */
    @Override public String toString() {
        return "VsphereConfigDto{" + "id='" + id + '\'' + ", hostname='" + hostname + '\'' + ", username='" + username + '\'' + ", password=****'" + '\'' + ", autoConfigureEsxiHosts=" + autoConfigureEsxiHosts + ", vsphereEventsEnabled=" + vsphereEventsEnabled + ", target='" + target + '\'' + ", syslogProtocol=" + syslogProtocol + ", cspOrgId='" + cspOrgId + '\'' + ", userTags='" + userTags + '\'' + ", esxiHostsWereConfigured=" + esxiHostsWereConfigured + '}';
    }
}
