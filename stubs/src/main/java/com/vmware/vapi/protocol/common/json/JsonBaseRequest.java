// Stand-in for com.vmware.vapi.protocol.common.json.JsonBaseRequest, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.common.json;

/** A JSON-RPC 2.0 request; written out through its getters. */
public class JsonBaseRequest {
    private final String jsonrpc;
    private final String id;
    private final String method;

    public JsonBaseRequest(final String id, final JsonConstants.RequestType method) {
        this.jsonrpc = JsonConstants.JSON_RPC_VERSION;
        this.id = id;
        this.method = method.toString();
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public String getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }
}
