package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.InterfaceDefinition;

/**
 * JSON-RPC response for InterfaceDefinition requests.
 *
 */
public final class JsonInterfaceDefinitionsResponse extends JsonBaseResponse {

    /** The interface definitions of the response*/
    private InterfaceDefinition[] interfaceDefinitionsList;

    /**
     * Simple constructor
     * @param id The id of the request
     * @param result The result of the request
     */
    public JsonInterfaceDefinitionsResponse(final String id, final InterfaceDefinition[] result) {
        super(id);
        // Stores the caller's array reference without copying it, and null is accepted.
        this.interfaceDefinitionsList = result;
    }

    /**
     * @return The interface definition values
     */
    public InterfaceDefinition[] getResult() {
        // Returns the stored array itself, so writes by the caller show through.
        return interfaceDefinitionsList;
    }

    /**
     * Set the interface definitions of the response
     * @param result The interface definitions of the response
     */
    public void setResult(final InterfaceDefinition[] result) {
        // The field is not final, so the result can be replaced after construction.
        this.interfaceDefinitionsList = result;
    }

}
