/*
 * Stand-in for the vSphere SDK web-service binding TaskInfo, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class TaskInfo {
    private String name;
    private ManagedObjectReference entity;
    private String entityName;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public String getEntityName() {
        return entityName;
    }
}
