// Stand-in for com.vmware.vapi.protocol.common.json.JsonError, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.common.json;

/** The error member of a JSON-RPC error response. */
public final class JsonError {
    private final int code;
    private final String message;

    public JsonError(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
