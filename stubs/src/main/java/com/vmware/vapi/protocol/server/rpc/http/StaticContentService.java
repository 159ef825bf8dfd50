// Stand-in for com.vmware.vapi.protocol.server.rpc.http.StaticContentService, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http;

/** A service that serves the files under a directory. */
public interface StaticContentService extends Service {
    Object getContentBase();

    String getContentBasePath();

    boolean getDirListing();
}
