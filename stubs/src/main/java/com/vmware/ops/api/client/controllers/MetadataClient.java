/*
 * Stand-in for the Operations (vROps) suite-api client library's MetadataClient, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The lookup is one request through the Client under its server URL.
 */
package com.vmware.ops.api.client.controllers;

import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceDto.ResourceDtoList;
import com.vmware.ops.api.model.resource.ResourceIdentifiersMap;

import java.util.Map;

public class MetadataClient {
    private final Client client;

    public MetadataClient(Client client) {
        this.client = client;
    }

    /** Resources of the given kinds, narrowed by name (when given) and by every identifier. */
    public ResourceDtoList getResources(String adapterKind, String resourceKind, String resourceName,
            ResourceIdentifiersMap identifiers, PageInfo page) {
        Map<String, Object> query = page.toQuery();
        query.put("name", resourceName);
        for (Map.Entry<String, String> identifier : identifiers.getIdentifiers().entrySet()) {
            query.put("identifiers[" + identifier.getKey() + "]", identifier.getValue());
        }
        return client.send("GET", "/api/adapterkinds/" + Client.encode(adapterKind) + "/resourcekinds/"
                + Client.encode(resourceKind) + "/resources", query, null, ResourceDtoList.class);
    }
}
