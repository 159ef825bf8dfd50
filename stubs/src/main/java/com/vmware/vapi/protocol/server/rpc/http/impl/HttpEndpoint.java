// Stand-in for the vAPI runtime's HTTP server support (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.Endpoint;

/** A plain HTTP endpoint; set up by its setters (e.g. from a Spring context). */
public class HttpEndpoint implements Endpoint {
    private String host;
    private int port;
    private EndpointType endpointType = EndpointType.BLOCKING;
    private int numAcceptors = 1;
    private int acceptQueueSize = 50;
    private int maxIdleTime = 30000;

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
        return endpointType;
    }

    public void setEndpointType(EndpointType endpointType) {
        this.endpointType = endpointType;
    }

    @Override
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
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
        return numAcceptors;
    }

    public void setNumAcceptors(int numAcceptors) {
        this.numAcceptors = numAcceptors;
    }

    @Override
    public int getAcceptQueueSize() {
        return acceptQueueSize;
    }

    public void setAcceptQueueSize(int acceptQueueSize) {
        this.acceptQueueSize = acceptQueueSize;
    }

    @Override
    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    @Override
    public String toString() {
        return getProtocol() + "://" + (host == null ? "*" : host) + ":" + port;
    }
}
