/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourceKey model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.resource;

import java.util.ArrayList;
import java.util.List;

public class ResourceKey {
    private String name;
    private String adapterKindKey;
    private String resourceKindKey;
    private List<ResourceIdentifier> resourceIdentifiers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdapterKindKey() {
        return adapterKindKey;
    }

    public void setAdapterKindKey(String adapterKindKey) {
        this.adapterKindKey = adapterKindKey;
    }

    public String getResourceKindKey() {
        return resourceKindKey;
    }

    public void setResourceKindKey(String resourceKindKey) {
        this.resourceKindKey = resourceKindKey;
    }

    public List<ResourceIdentifier> getResourceIdentifiers() {
        return resourceIdentifiers;
    }
}
