/*
 * Immutable vCenter identity holding product name, version and instance UUID, either given
 * directly or copied from a vim25 AboutInfo, whose license product name supplies the name.
 */
package com.vmware.loginsight.vsphere.config;

import com.vmware.vim25.AboutInfo;

public class VcenterAboutInfoResponse {
    public final String productName;
    public final String productVersion;
    public final String uuid;

    public VcenterAboutInfoResponse(String productName, String productVersion, String uuid) {
        this.productName = productName;
        this.productVersion = productVersion;
        this.uuid = uuid;
    }

    public VcenterAboutInfoResponse(AboutInfo aboutInfo) {
        this.productName = aboutInfo.getLicenseProductName();
        this.productVersion = aboutInfo.getVersion();
        this.uuid = aboutInfo.getInstanceUuid();
    }
}
