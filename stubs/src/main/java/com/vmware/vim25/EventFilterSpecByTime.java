/*
 * Stand-in for the vSphere SDK web-service binding EventFilterSpecByTime, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class EventFilterSpecByTime {
    private XMLGregorianCalendar beginTime;
    private XMLGregorianCalendar endTime;

    public XMLGregorianCalendar getBeginTime() {
        return beginTime;
    }

    public XMLGregorianCalendar getEndTime() {
        return endTime;
    }

    public void setBeginTime(XMLGregorianCalendar value) {
        this.beginTime = value;
    }

    public void setEndTime(XMLGregorianCalendar value) {
        this.endTime = value;
    }
}
