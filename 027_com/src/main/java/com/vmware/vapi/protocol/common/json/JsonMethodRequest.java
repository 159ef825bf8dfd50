package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.MethodIdentifier;

import java.util.Set;

/**
 * JSON-RPC request for retrieving method definitions from ids 
 * 
 */
public final class JsonMethodRequest extends JsonBaseRequest {
    /**List representation of the params for the request */
    private final MethodIdentifier[] params;

    /**
     * Simple constructor
     * @param id Id of the request
     * @param params MethodIdentifiers for the params field
     */
    public JsonMethodRequest(final String id, final Set<MethodIdentifier> params) {
        super(id, JsonConstants.RequestType.getMethods);
        // A zero-length array makes toArray allocate one of the right size. An empty set gives an
        // empty array, and a null set throws.
        this.params = params.toArray(new MethodIdentifier[0]);
    }

    /**
     * Returns the internal array itself, so writes by the caller change this request.
     */
    public MethodIdentifier[] getParams() {
        return params;
    }

}
