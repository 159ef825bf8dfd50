/*
 * Stand-in for the vSphere SDK web-service binding RetrieveResult, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult {
    private String token;
    private List<ObjectContent> objects;

    public String getToken() {
        return token;
    }

    public List<ObjectContent> getObjects() {
        if (objects == null) {
            objects = new ArrayList<>();
        }
        return objects;
    }
}
