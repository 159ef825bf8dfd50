// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.HttpEndpoint, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.Endpoint;

/** A plain HTTP endpoint on a port, on all interfaces, with blocking sockets; its port is set from a Spring context. */
public class HttpEndpoint implements Endpoint {
    private int port;

    public HttpEndpoint() {
    }

    public HttpEndpoint(int port) {
        this.port = port;
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.HTTP;
    }

    @Override
    public EndpointType getEndpointType() {
        return EndpointType.BLOCKING;
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int getNumAcceptors() {
        return 1;
    }

    @Override
    public int getAcceptQueueSize() {
        return 50;
    }

    @Override
    public int getMaxIdleTime() {
        return 30000;
    }

    @Override
    public String toString() {
        return getProtocol() + " port " + port;
    }
}
