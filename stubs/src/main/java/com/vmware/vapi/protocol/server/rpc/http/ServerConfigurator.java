// Stand-in for com.vmware.vapi.protocol.server.rpc.http.ServerConfigurator, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http;

/** Adjusts a server before it starts. */
public interface ServerConfigurator {
    void configure(Server server);
}
