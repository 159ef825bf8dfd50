/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourcesClient, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * Each call is one request through the Client under its server URL.
 */
package com.vmware.ops.api.client.controllers;

import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceDto.ResourceDtoList;
import com.vmware.ops.api.model.resource.ResourceDto.ResourceRelationDto;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.stat.ResourceStatContent.ResourcesStatContents;

import java.util.Collections;
import java.util.UUID;

public class ResourcesClient {
    private final Client client;

    public ResourcesClient(Client client) {
        this.client = client;
    }

    public ResourceDtoList lookupResources(ResourceQuery query, PageInfo page) {
        return client.send("POST", "/api/resources/query", page.toQuery(), query, ResourceDtoList.class);
    }

    public ResourceRelationDto getChildren(UUID resourceId, PageInfo page) {
        return client.send("GET", "/api/resources/" + resourceId + "/relationships/children", page.toQuery(), null,
                ResourceRelationDto.class);
    }

    public void addStatsForResources(ResourcesStatContents contents, boolean skipProcessing) {
        client.send("POST", "/api/resources/stats", Collections.singletonMap("skipProcessing", skipProcessing), contents,
                Void.class);
    }

    public ResourceProperties getResourceProperties(UUID resourceId) {
        return client.send("GET", "/api/resources/" + resourceId + "/properties", null, null, ResourceProperties.class);
    }
}
