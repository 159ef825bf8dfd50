package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.data.DataValue;

/**
 * Invoke request params.
 *
 */
public final class JsonInvokeRequestParams {

    /**
     * The execution context for the request*/
    private final ExecutionContext ctx;
    /** The method identifier given in the method field of the request*/
    private final MethodIdentifier methodIdentifier;
    /** The invoke parameters*/
    private final DataValue input;

    /**
     * Simple Constructor
     * @param ctx The execution context for the request
     * @param methodIden The method identifier
     * @param input The input params
     */
    public JsonInvokeRequestParams(final ExecutionContext ctx, final MethodIdentifier methodIden, final DataValue input) {
        // None of the three values is checked or copied, and nulls are stored as given.
        this.ctx = ctx;
        this.methodIdentifier = methodIden;
        this.input = input;
    }

    /**
     * @return The execution context of the params
     */
    public ExecutionContext getCtx() {
        return ctx;
    }

    /**
     * @return The method identifier for the params
     */
    public MethodIdentifier getMethodIdentifier() {
        // This is the identifier the request's method field names.
        return methodIdentifier;
    }

    /**
     * @return Invoke parameters
     */
    public DataValue getInput() {
        // Returns the same DataValue instance given to the constructor.
        return input;
    }
}
