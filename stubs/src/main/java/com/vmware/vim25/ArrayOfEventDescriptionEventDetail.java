/*
 * Stand-in for the vSphere SDK web-service binding ArrayOfEventDescriptionEventDetail, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfEventDescriptionEventDetail {
    private List<EventDescriptionEventDetail> eventDescriptionEventDetail;

    public List<EventDescriptionEventDetail> getEventDescriptionEventDetail() {
        if (eventDescriptionEventDetail == null) {
            eventDescriptionEventDetail = new ArrayList<>();
        }
        return eventDescriptionEventDetail;
    }
}
