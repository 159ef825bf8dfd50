/*
 * Stand-in for the vSphere SDK web-service binding EventDescriptionEventDetail, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class EventDescriptionEventDetail {
    private String key;
    private String description;
    private String category;
    private String fullFormat;
    private String longDescription;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getFullFormat() {
        return fullFormat;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String value) {
        this.longDescription = value;
    }
}
