/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourceStatContent model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResourceStatContent {
    private UUID id;
    private List<StatContent> statContents;

    public void setId(UUID id) {
        this.id = id;
    }

    public void setStatContents(List<StatContent> statContents) {
        this.statContents = statContents;
    }

    public static class ResourcesStatContents {
        private final List<ResourceStatContent> resourceStatContents = new ArrayList<>();

        public void addResourceStatContent(ResourceStatContent content) {
            resourceStatContents.add(content);
        }
    }
}
