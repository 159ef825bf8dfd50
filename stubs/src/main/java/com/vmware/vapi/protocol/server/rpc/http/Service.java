// Stand-in for com.vmware.vapi.protocol.server.rpc.http.Service, part of the RPC runtime's HTTP server support (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.server.rpc.http;

import java.util.Map;
import javax.servlet.http.HttpServlet;

/** A servlet served under a path. */
public interface Service {
    enum TransportGuarantee {
        NONE, INTEGRAL, CONFIDENTIAL
    }

    HttpServlet getServlet();

    void setServlet(HttpServlet servlet);

    String getPath();

    void setPath(String path);

    Map<String, String> getInitParameters();

    void setInitParameters(Map<String, String> initParameters);

    TransportGuarantee getTransportGuarantee();

    void setTransportGuarantee(TransportGuarantee transportGuarantee);
}
