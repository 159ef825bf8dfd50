/*
 * Stand-in for the vSphere SDK web-service binding HostEventArgument, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class HostEventArgument extends EntityEventArgument {
    private ManagedObjectReference host;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }
}
