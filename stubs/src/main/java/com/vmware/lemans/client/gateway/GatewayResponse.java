// Stand-in for the gateway client library's GatewayResponse (not on Maven Central): status and body
// of a gateway reply.
package com.vmware.lemans.client.gateway;

import com.vmware.lemans.commons.base.utils.Utils;

public class GatewayResponse {

    @FunctionalInterface
    public interface GatewayResponseHandler {
        GatewayResponse handle(GatewayResponse response);
    }

    private final int statusCode;
    private final String body;

    public GatewayResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public <T> T getBody(Class<T> type) {
        return body == null ? null : Utils.fromJson(body, type);
    }
}
