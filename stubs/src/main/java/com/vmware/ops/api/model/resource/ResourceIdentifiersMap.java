/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourceIdentifiersMap model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.resource;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceIdentifiersMap {
    private final Map<String, String> identifiers = new LinkedHashMap<>();

    public void addIdentifier(String name, String value) {
        identifiers.put(name, value);
    }

    public Map<String, String> getIdentifiers() {
        return identifiers;
    }
}
