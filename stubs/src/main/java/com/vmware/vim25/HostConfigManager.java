/*
 * Stand-in for the vSphere SDK web-service binding HostConfigManager, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class HostConfigManager {
    private ManagedObjectReference advancedOption;
    private ManagedObjectReference firewallSystem;

    public ManagedObjectReference getAdvancedOption() {
        return advancedOption;
    }

    public ManagedObjectReference getFirewallSystem() {
        return firewallSystem;
    }

    public void setAdvancedOption(ManagedObjectReference value) {
        this.advancedOption = value;
    }

    public void setFirewallSystem(ManagedObjectReference value) {
        this.firewallSystem = value;
    }
}
