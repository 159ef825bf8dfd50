/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourceIdentifier model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.resource;

public class ResourceIdentifier {
    private ResourceIdentifierType identifierType;
    private String value;

    public ResourceIdentifierType getIdentifierType() {
        return identifierType;
    }

    public String getValue() {
        return value;
    }
}
