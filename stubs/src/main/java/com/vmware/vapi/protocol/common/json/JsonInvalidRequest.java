// Stand-in for com.vmware.vapi.protocol.common.json.JsonInvalidRequest, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.protocol.common.json;

/** A JSON-RPC request that cannot be served; carries the request id and a message. */
public final class JsonInvalidRequest extends Exception {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String msg;

    public JsonInvalidRequest(final String id, final String msg) {
        super(msg);
        this.id = id;
        this.msg = msg;
    }

    public String getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }
}
