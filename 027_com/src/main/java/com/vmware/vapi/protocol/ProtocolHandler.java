/*
 * Server-side endpoint that starts serving a given ApiProvider and can later be stopped.
 */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

public interface ProtocolHandler {
     public void start(ApiProvider p);
     public void stop();
}
