/*
 * Stand-in for the vSphere SDK web-service binding AboutInfo, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class AboutInfo {
    private String version;
    private String apiVersion;
    private String instanceUuid;
    private String licenseProductName;

    public String getVersion() {
        return version;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public String getLicenseProductName() {
        return licenseProductName;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public void setApiVersion(String value) {
        this.apiVersion = value;
    }

    public void setInstanceUuid(String value) {
        this.instanceUuid = value;
    }

    public void setLicenseProductName(String value) {
        this.licenseProductName = value;
    }
}
