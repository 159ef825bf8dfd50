/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourceIdentifierType model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.resource;

public class ResourceIdentifierType {
    private String name;
    private boolean partOfUniqueness;

    public String getName() {
        return name;
    }

    public boolean isPartOfUniqueness() {
        return partOfUniqueness;
    }
}
