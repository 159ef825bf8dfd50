package com.vmware.vapi.provider;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;

/**
 * A representation of an API method.
 *
 */
public interface ApiMethod {

    /**
     * Returns the identifier for this API method.
     *
     * @return Non-<code>null</code> API method identifier.
     */
    MethodIdentifier getIdentifier();

    /**
     * Returns the definition of this API method.
     *
     * @return Non-<code>null</code> API method definition.
     */
    MethodDefinition getDefinition();

    /**
     * Returns the definition of the input of this API method.
     *
     * @return Non-<code>null</code> API method input definition.
     */
    DataDefinition getInputDefinition();

    /**
     * Returns the definition of the output of this API method.
     *
     * @return Non-<code>null</code> API method output definition.
     */
    DataDefinition getOutputDefinition();

    /**
     * Invokes this API method.
     *
     * @param ctx Non-<code>null</code> execution context.
     * @param input API method input.
     *
     * @return Non-<code>null</code> API method execution result.
     */
    MethodResult invoke(ExecutionContext ctx, DataValue input);

}
