/*
 * Stand-in for the phone-home client library's PayloadBuilder, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.types.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PayloadBuilder {
    private final List<Resource> resources = new ArrayList<>();

    public PayloadBuilder add(Resource resource) {
        resources.add(resource);
        return this;
    }

    /** Each payload gets a new collection id. */
    public Payload build() {
        return new Payload(new ArrayList<>(resources), UUID.randomUUID().toString());
    }
}
