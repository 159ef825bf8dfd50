/*
 * Stand-in for the vSphere SDK web-service binding TraversalSpec, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class TraversalSpec {
    private String name;
    private String type;
    private String path;
    private Boolean skip;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setSkip(Boolean value) {
        this.skip = value;
    }
}
