package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.MethodDefinition;

/**
 * JSON-RPC response for MethodDefinition requests.
 *
 */
public final class JsonMethodDefinitionResponse extends JsonBaseResponse {

    /** The method definition list*/
    private MethodDefinition[] methodDefinitionsList;

    /**
     * Simple constructor
     * @param id Id of the request
     * @param definition The method definitions for the response
     */
    public JsonMethodDefinitionResponse(final String id, final MethodDefinition[] definition) {
        super(id);
        // Stores the caller's array reference without copying it, and null is accepted.
        this.methodDefinitionsList = definition;
    }

    /**
     * @return The method definitions of the response
     */
    public MethodDefinition[] getResult() {
        // Returns the stored array itself, so writes by the caller show through.
        return methodDefinitionsList;
    }

    /**
     * Set the method definitions of the response
     * @param result The method definitions for the response
     */
    public void setResult(final MethodDefinition[] result) {
        // The field is not final, so the result can be replaced after construction.
        this.methodDefinitionsList = result;
    }
}
