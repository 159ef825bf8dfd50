/*
 * Stand-in for the phone-home client library's Payload, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.Collections;
import java.util.List;

public class Payload {
    private final List<Resource> resources;
    private final String collectionId;

    Payload(List<Resource> resources, String collectionId) {
        this.resources = Collections.unmodifiableList(resources);
        this.collectionId = collectionId;
    }

    public List<Resource> getResources() {
        return resources;
    }

    /** Free-form data: the builder here adds none. */
    public List<CdfAble> getFreeforms() {
        return Collections.emptyList();
    }

    public String getCollectionId() {
        return collectionId;
    }
}
