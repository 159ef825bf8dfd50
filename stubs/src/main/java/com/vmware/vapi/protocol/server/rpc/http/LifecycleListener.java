// Stand-in for com.vmware.vapi.protocol.server.rpc.http.LifecycleListener, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http;

/** Told when the server shuts down. */
public interface LifecycleListener {
    void shutdown();

    void shutdownNow();
}
