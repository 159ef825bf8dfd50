package com.vmware.vapi.protocol.common.json;

/**
 * JSON-RPC invoke request.
 *
 */
public final class JsonApiRequest extends JsonBaseRequest {

    /** The invoke request params */
    private final JsonInvokeRequestParams params;

    /**
     * Simple constructor
     *
     * @param id id of the request
     * @param params The params for the request
     */
    public JsonApiRequest(final String id, final JsonInvokeRequestParams params) {
        // The request type is always invokeMethod for this class; callers cannot pick another.
        super(id, JsonConstants.RequestType.invokeMethod);
        // Params are stored as given, with no null check.
        this.params = params;
    }

    /**
     * @return params of the request
     */
    public JsonInvokeRequestParams getParams() {
        return params;
    }
}
