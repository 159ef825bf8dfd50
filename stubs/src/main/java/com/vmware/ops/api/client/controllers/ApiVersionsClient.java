/*
 * Stand-in for the Operations (vROps) suite-api client library's versions client, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The call is one request through the Client under its server URL.
 */
package com.vmware.ops.api.client.controllers;

import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.model.common.ApplicationVersion;

public class ApiVersionsClient {
    private final Client client;

    public ApiVersionsClient(Client client) {
        this.client = client;
    }

    public ApplicationVersion getCurrentVersion() {
        return client.send("GET", "/api/versions/current", null, null, ApplicationVersion.class);
    }
}
