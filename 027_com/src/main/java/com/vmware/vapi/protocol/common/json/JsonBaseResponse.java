package com.vmware.vapi.protocol.common.json;

/**
 * Base JSONRPC Response.
 *
 */
public class JsonBaseResponse {
    /** JSON RPC version */
    private final String jsonrpc;
    /** The id of the request */
    private final String id;

    public JsonBaseResponse(final String id) {
        this.id = id;
        // Callers cannot set the version, so every response carries JSON_RPC_VERSION.
        this.jsonrpc = JsonConstants.JSON_RPC_VERSION;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public String getId() {
        return id;
    }
}
