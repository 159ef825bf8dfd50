// Stand-in for com.vmware.vapi.protocol.common.json.JsonErrorResponse, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.common.json;

/** A JSON-RPC error response. */
public final class JsonErrorResponse extends JsonBaseResponse {
    private final JsonError error;

    public JsonErrorResponse(final String id, final JsonError error) {
        super(id);
        this.error = error;
    }

    public JsonError getError() {
        return error;
    }
}
