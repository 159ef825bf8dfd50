/*
 * A serializable batch of NSXObject login and logout records that NSXManager fills one message at
 * a time and hands to NSXRestClient.
 */
package com.vmware.loginsight.ingestion.nsx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NSXDataChunk implements Serializable {

    private static final long serialVersionUID = 1092732429545350218L;

    private List<NSXObject> login_logout_events = new ArrayList<>();

    public void add(NSXObject obj) {
        login_logout_events.add(obj);
    }

    /**
     * A null argument is ignored, so the field never becomes null.
     */
    public void setLogin_logout_events(List<NSXObject> login_logout_events) {
        if (login_logout_events == null) {
            return;
        }
        this.login_logout_events = login_logout_events;
    }

    public List<NSXObject> getLogin_logout_events() {
        return login_logout_events;
    }
}
