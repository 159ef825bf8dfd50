/*
 * Checked exception that keeps its message in its own field, read back through getMsg.
 */
package com.vmware.vapi.protocol.common.json;

public final class JsonRpcException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String message;

    public JsonRpcException(String message) {

        this.message = message;
    }

    public String getMsg() {
        return message;
    }
}
