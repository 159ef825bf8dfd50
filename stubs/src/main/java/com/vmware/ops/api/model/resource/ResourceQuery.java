/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourceQuery model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.resource;

public class ResourceQuery {
    private String[] adapterKind;
    private String[] resourceKind;
    private String[] name;

    public void setAdapterKind(String[] adapterKind) {
        this.adapterKind = adapterKind;
    }

    public void setResourceKind(String[] resourceKind) {
        this.resourceKind = resourceKind;
    }

    public void setName(String[] name) {
        this.name = name;
    }
}
