/*
 * Response carrying a ProviderDefinition as its result, with the id handed to the base response;
 * setResult can replace the result after construction.
 */
package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.ProviderDefinition;

public final class JsonProviderIdenResponse extends JsonBaseResponse {
    private ProviderDefinition providerDef; // result

    public JsonProviderIdenResponse(String id, ProviderDefinition providerDef) {
        super(id);
        this.providerDef = providerDef;
    }

    public void setResult(ProviderDefinition result) {
        providerDef = result;
    }

    public ProviderDefinition getResult() {
        return providerDef;
    }
}
