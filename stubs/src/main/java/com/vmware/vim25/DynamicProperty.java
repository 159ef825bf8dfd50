/*
 * Stand-in for the vSphere SDK web-service binding DynamicProperty, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({ManagedObjectReference.class, ArrayOfEventDescriptionEventDetail.class, HostConfigManager.class,
        OptionValue.class, HostSystemConnectionState.class, LicenseManagerLicenseInfo.class})
public class DynamicProperty {
    private String name;
    private Object val;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object value) {
        this.val = value;
    }
}
