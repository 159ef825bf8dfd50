/*
 * Stand-in for the vSphere SDK web-service binding ObjectSpec, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectSpec {
    private ManagedObjectReference obj;
    private Boolean skip;
    private List<TraversalSpec> selectSet;

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    public void setSkip(Boolean value) {
        this.skip = value;
    }

    public List<TraversalSpec> getSelectSet() {
        if (selectSet == null) {
            selectSet = new ArrayList<>();
        }
        return selectSet;
    }
}
