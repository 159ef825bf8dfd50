// Stand-in for com.vmware.vapi.protocol.server.rpc.http.Filter, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http;

import java.util.Map;

/** A servlet filter applied under a path. */
public interface Filter {
    enum Dispatcher {
        REQUEST, FORWARD, INCLUDE
    }

    javax.servlet.Filter getFilter();

    String getPath();

    Map<String, String> getInitParameters();

    Dispatcher[] getDispatchers();
}
