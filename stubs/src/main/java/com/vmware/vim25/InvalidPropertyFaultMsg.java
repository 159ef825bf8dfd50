/*
 * Stand-in for the vSphere SDK web-service binding InvalidPropertyFaultMsg, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class InvalidPropertyFaultMsg extends Exception {
    private static final long serialVersionUID = 1L;

    private final InvalidProperty faultInfo;

    public InvalidPropertyFaultMsg(String message, InvalidProperty faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidProperty getFaultInfo() {
        return faultInfo;
    }
}
