/*
 * Stand-in for the vSphere SDK web-service binding LicenseAssignmentManagerLicenseAssignment, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class LicenseAssignmentManagerLicenseAssignment {
    private LicenseManagerLicenseInfo assignedLicense;

    public LicenseManagerLicenseInfo getAssignedLicense() {
        return assignedLicense;
    }

    public void setAssignedLicense(LicenseManagerLicenseInfo value) {
        this.assignedLicense = value;
    }
}
