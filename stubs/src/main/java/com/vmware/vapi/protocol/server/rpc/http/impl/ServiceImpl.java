// Stand-in for com.vmware.vapi.protocol.server.rpc.http.impl.ServiceImpl, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.Service;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServlet;

/** A servlet under a path. */
public class ServiceImpl implements Service {
    private HttpServlet servlet;
    private String path;
    private Map<String, String> initParameters = new HashMap<String, String>();
    private TransportGuarantee transportGuarantee = TransportGuarantee.NONE;

    @Override
    public HttpServlet getServlet() {
        return servlet;
    }

    @Override
    public void setServlet(HttpServlet servlet) {
        this.servlet = servlet;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public Map<String, String> getInitParameters() {
        return initParameters;
    }

    @Override
    public void setInitParameters(Map<String, String> initParameters) {
        this.initParameters = initParameters;
    }

    @Override
    public TransportGuarantee getTransportGuarantee() {
        return transportGuarantee;
    }

    @Override
    public void setTransportGuarantee(TransportGuarantee transportGuarantee) {
        this.transportGuarantee = transportGuarantee;
    }

    @Override
    public String toString() {
        return "Service " + path;
    }
}
