/*
 * Stand-in for the vSphere SDK web-service binding InvalidLoginFaultMsg, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class InvalidLoginFaultMsg extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidLoginFaultMsg(String message) {
        super(message);
    }
}
