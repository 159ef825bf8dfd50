/*
 * Stand-in for the vSphere SDK web-service binding TaskEvent, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class TaskEvent extends Event {
    private TaskInfo info;

    public TaskInfo getInfo() {
        return info;
    }

    public void setInfo(TaskInfo value) {
        this.info = value;
    }
}
