package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.common.impl.ThumbprintTrustManager;

import org.apache.coyote.http11.Http11NioProtocol;

/**
 * Protocol classes for tc-server. This is to export the thumbprint trust manager
 */
public class VlsiHttp11NioProtocol extends Http11NioProtocol {
    /**
     * Get the trust manager from the endpoint
     *
     * @return
     *     Trust manager for the endpoint
     */
    public ThumbprintTrustManager getThumbprintTrustManager() {
        // Returns null if the endpoint holds no "TrustManager" attribute; any other stored type
        // throws ClassCastException.
        return (ThumbprintTrustManager) endpoint.getAttribute("TrustManager");
    }
}
