/*
 * Stand-in for the vSphere SDK web-service binding HostSystemConnectionState, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public enum HostSystemConnectionState {
    CONNECTED("connected"), NOT_RESPONDING("notResponding"), DISCONNECTED("disconnected");

    private final String value;

    HostSystemConnectionState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
