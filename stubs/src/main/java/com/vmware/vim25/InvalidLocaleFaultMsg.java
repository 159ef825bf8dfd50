/*
 * Stand-in for the vSphere SDK web-service binding InvalidLocaleFaultMsg, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class InvalidLocaleFaultMsg extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidLocaleFaultMsg(String message) {
        super(message);
    }
}
