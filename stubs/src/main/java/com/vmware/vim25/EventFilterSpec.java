/*
 * Stand-in for the vSphere SDK web-service binding EventFilterSpec, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class EventFilterSpec {
    private EventFilterSpecByTime time;
    private Boolean disableFullMessage;

    public EventFilterSpecByTime getTime() {
        return time;
    }

    public void setTime(EventFilterSpecByTime value) {
        this.time = value;
    }

    public void setDisableFullMessage(Boolean value) {
        this.disableFullMessage = value;
    }
}
