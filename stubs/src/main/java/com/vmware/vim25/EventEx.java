/*
 * Stand-in for the vSphere SDK web-service binding EventEx, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class EventEx extends Event {
    private String eventTypeId;
    private String severity;
    private String objectId;
    private String objectType;
    private String objectName;

    public String getEventTypeId() {
        return eventTypeId;
    }

    public String getSeverity() {
        return severity;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectName() {
        return objectName;
    }
}
