/*
 * Stand-in for the phone-home client library's PhClient, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

import java.util.Collection;
import java.util.concurrent.Future;

public interface PhClient {

    String getManifest(String collectorId, String instanceId) throws PhClientConnectionException;

    /** Sends the payload for the given collector; a null collector means the client's own. */
    Future<?> sendPayload(Payload payload, Collector collector);

    default Future<?> sendPayload(Payload payload) {
        return sendPayload(payload, null);
    }

    void add(CdfAble... cdf);

    void add(Collection<? extends CdfAble> cdf);

    void close();
}
