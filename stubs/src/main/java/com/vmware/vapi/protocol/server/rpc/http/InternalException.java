// Stand-in for com.vmware.vapi.protocol.server.rpc.http.InternalException, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http;

/** An unexpected state inside the HTTP server. */
public class InternalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InternalException(String message) {
        super(message);
    }
}
