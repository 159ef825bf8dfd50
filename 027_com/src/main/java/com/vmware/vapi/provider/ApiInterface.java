package com.vmware.vapi.provider;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

/**
 * A representation of an API interface backed by one or more API methods.
 *
 */
public interface ApiInterface {

    /**
     * Returns the identifier for this API interface.
     *
     * @return Non-<code>null</code> API interface identifier.
     */
    InterfaceIdentifier getIdentifier();

    /**
     * Returns the definition of this API interface.
     *
     * @return Non-<code>null</code> API interface definition.
     */
    InterfaceDefinition getDefinition();

    /**
     * Returns the definition of a given method in this API interface.
     *
     * @param method API method identifier.
     * @return API method definition or <code>null</code> if this interface
     *         does not include the given method.
     */
    MethodDefinition getMethodDefinition(MethodIdentifier method);

    /**
     * Invokes an API method from this interface.
     *
     * @param ctx Non-<code>null</code> execution context.
     * @param method API method identifier.
     * @param input API method input.
     *
     * @return API method execution result (possibly with an error set) or
     *         <code>null</code> if this interface does not include the given
     *         method.
     */
    MethodResult invoke(ExecutionContext ctx, MethodIdentifier method, DataValue input);

}
