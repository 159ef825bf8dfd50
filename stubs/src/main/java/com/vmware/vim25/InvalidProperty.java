/*
 * Stand-in for the vSphere SDK web-service binding InvalidProperty, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class InvalidProperty {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
