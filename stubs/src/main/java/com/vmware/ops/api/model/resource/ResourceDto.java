/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourceDto model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResourceDto {
    private UUID identifier;
    private ResourceKey resourceKey;
    private String description;

    public UUID getIdentifier() {
        return identifier;
    }

    public void setIdentifier(UUID identifier) {
        this.identifier = identifier;
    }

    public ResourceKey getResourceKey() {
        return resourceKey;
    }

    public void setResourceKey(ResourceKey resourceKey) {
        this.resourceKey = resourceKey;
    }

    public String getDescription() {
        return description;
    }

    public static class ResourceDtoList {
        private List<ResourceDto> resourceList = new ArrayList<>();

        public List<ResourceDto> getResourceList() {
            return resourceList;
        }
    }

    public static class ResourceRelationDto {
        private List<ResourceDto> resourceList = new ArrayList<>();

        public List<ResourceDto> getResourceList() {
            return resourceList;
        }
    }
}
