package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.InterfaceIdentifier;

import java.util.Set;

/**
 *  JSON-RPC request for retrieving interface definitions from ids
 *
 */
public final class JsonIfaceRequest  extends JsonBaseRequest {
    /** The request parameters*/
    private final InterfaceIdentifier[] params;

    /**
     * Simple constructor
     * @param id The id of the request
     * @param params The paramters of the request
     */
    public JsonIfaceRequest(final String id, final Set<InterfaceIdentifier> params) {
        super(id, JsonConstants.RequestType.getInterfaces);
        // The set is copied into a new array in the set's iteration order, so later changes to the
        // set are not seen. A null set throws NullPointerException.
        this.params = params.toArray(new InterfaceIdentifier[params.size()]);
    }

    /**
     * Returns the internal array itself, so writes by the caller change this request.
     */
    public InterfaceIdentifier[] getParams() {
        return params;
    }
}
