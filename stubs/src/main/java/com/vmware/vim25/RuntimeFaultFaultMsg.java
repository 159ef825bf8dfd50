/*
 * Stand-in for the vSphere SDK web-service binding RuntimeFaultFaultMsg, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {
    private static final long serialVersionUID = 1L;

    public RuntimeFaultFaultMsg(String message) {
        super(message);
    }
}
