/*
 * Stand-in for the Operations (vROps) suite-api client library's ResourceProperties model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.resource;

import com.vmware.ops.api.model.common.NameValuePair;

import java.util.ArrayList;
import java.util.List;

public class ResourceProperties {
    private List<NameValuePair> resourceProperties = new ArrayList<>();

    public List<NameValuePair> getResourceProperties() {
        return resourceProperties;
    }
}
