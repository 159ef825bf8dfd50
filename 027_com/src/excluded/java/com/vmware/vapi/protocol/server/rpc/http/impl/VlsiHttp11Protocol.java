package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.common.impl.ThumbprintTrustManager;

import org.apache.coyote.http11.Http11Protocol;

/**
 * Tomcat standard protocol handler wrapper to export the trust manager
 */
public class VlsiHttp11Protocol extends Http11Protocol {
    /**
     * Get the trust manager from the endpoint
     *
     * @return
     *     Trust manager for the endpoint
     */
    public ThumbprintTrustManager getThumbprintTrustManager() {
        // Returns null without a "TrustManager" endpoint attribute; a value of another type throws
        // ClassCastException.
        return (ThumbprintTrustManager) endpoint.getAttribute("TrustManager");
    }
}
