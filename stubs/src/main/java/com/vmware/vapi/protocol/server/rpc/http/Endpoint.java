// Stand-in for com.vmware.vapi.protocol.server.rpc.http.Endpoint, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http;

/** An address the HTTP server listens on, and how it accepts connections. */
public interface Endpoint {
    enum Protocol {
        HTTP, HTTPS
    }

    enum EndpointType {
        NON_BLOCKING_NIO, BLOCKING
    }

    Protocol getProtocol();

    EndpointType getEndpointType();

    String getHost();

    int getPort();

    int getNumAcceptors();

    int getAcceptQueueSize();

    int getMaxIdleTime();
}
