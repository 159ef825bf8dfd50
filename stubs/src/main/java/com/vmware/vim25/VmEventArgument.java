/*
 * Stand-in for the vSphere SDK web-service binding VmEventArgument, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class VmEventArgument extends EntityEventArgument {
    private ManagedObjectReference vm;

    public ManagedObjectReference getVm() {
        return vm;
    }
}
