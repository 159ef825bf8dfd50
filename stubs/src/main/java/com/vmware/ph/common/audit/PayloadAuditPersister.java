/*
 * Stand-in for the phone-home client library's PayloadAuditPersister, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.common.audit;

import com.vmware.ph.client.api.commondataformat.Payload;

import java.io.IOException;

/** Keeps a copy of each payload before it is sent. */
public interface PayloadAuditPersister {
    void persistPayload(Payload payload) throws IOException;
}
