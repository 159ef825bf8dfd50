// Stand-in for com.vmware.vapi.protocol.common.json.JsonApiResponse, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.MethodResult;

/** The JSON-RPC response to an invokeMethod request. */
public final class JsonApiResponse extends JsonBaseResponse {
    private final MethodResult result;

    public JsonApiResponse(final String id, final MethodResult result) {
        super(id);
        this.result = result;
    }

    public MethodResult getResult() {
        return result;
    }
}
