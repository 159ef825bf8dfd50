package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.MethodIdentifier;

/**
 *  JSONRPC response for MethodIdentifiers
 */
public final class JsonMethodIdenResponse extends JsonBaseResponse {

    /** The method identifiers for the response */
    private MethodIdentifier[] result;

    /**
     * Simple constructor
     * @param id The id of the request
     * @param result The method identifiers for the response
     */
    public JsonMethodIdenResponse(final String id, final MethodIdentifier[] result) {
        super(id);
        // Stores the caller's array reference without copying it, and null is accepted.
        this.result = result;
    }

    /**
     * @return The method identifiers of the response
     */
    public MethodIdentifier[] getResult() {
        // Returns the stored array itself, so writes by the caller show through.
        return result;
    }

    /**
     * Set the method identifiers of the response
     * @param result The method identifiers for the response
     */
    public void setResult(final MethodIdentifier[] result) {
        // The result can be replaced after construction.
        this.result = result;
    }

}
