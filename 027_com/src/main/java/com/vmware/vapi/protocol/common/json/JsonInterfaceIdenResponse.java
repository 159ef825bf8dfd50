package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.InterfaceIdentifier;

/**
 *JSON-RPC response for interfaceIdentifier requests.
 */
public final class JsonInterfaceIdenResponse extends JsonBaseResponse {

    /** The interface identifiers for the response*/
    private InterfaceIdentifier[] interfaceIdentifiers;

    /**
     * Simple constructor
     * @param id The Id for the request
     * @param result The interface identifier for the response
     */
    public JsonInterfaceIdenResponse(final String id, final InterfaceIdentifier[] result) {
        super(id);
        // Stores the caller's array reference without copying it, and null is accepted.
        this.interfaceIdentifiers = result;
    }

    /**
     * @return The interface identifiers of the response
     */
    public InterfaceIdentifier[] getResult() {
        // Returns the stored array itself, so writes by the caller show through.
        return interfaceIdentifiers;
    }

    /**
     * Set the interface identifiers of the response
     * @param result The interface identifiers of the response
     */
    public void setResult(final InterfaceIdentifier[] result) {
        // The field is not final, so the result can be replaced after construction.
        this.interfaceIdentifiers = result;
    }
}
