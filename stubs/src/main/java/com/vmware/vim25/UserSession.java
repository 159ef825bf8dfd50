/*
 * Stand-in for the vSphere SDK web-service binding UserSession, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class UserSession {
    private XMLGregorianCalendar lastActiveTime;

    public XMLGregorianCalendar getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(XMLGregorianCalendar value) {
        this.lastActiveTime = value;
    }
}
