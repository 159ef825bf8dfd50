package com.vmware.vapi.provider;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A basic implementation of an API interface based on API methods.
 *
 */
public class ApiMethodBasedApiInterface implements ApiInterface {

    /**
     * Keyed by method identifier, so each identifier maps to at most one method.
     */
    private final Map<MethodIdentifier, ApiMethod> methods = new HashMap<>();

    private final InterfaceIdentifier ifaceId;
    private final InterfaceDefinition definition;

    public ApiMethodBasedApiInterface(InterfaceIdentifier iface) {
        this.ifaceId = iface;
        // The definition holds a read-only live view of the map's keys, so methods registered
        // later appear in it without rebuilding the definition.
        this.definition = new InterfaceDefinition(this.ifaceId, Collections.unmodifiableSet(this.methods.keySet()));
    }

    /**
     * A convenience constructor using a string for the name of the interface.
     * The name of the interface is used to construct an identifier for the
     * interface using {@link InterfaceIdentifier#InterfaceIdentifier(String)}.
     *
     * @see InterfaceIdentifier#InterfaceIdentifier(String)
     *
     * @param iface String representation of the name of the interface.
     */
    public ApiMethodBasedApiInterface(String iface) {
        this(new InterfaceIdentifier(iface));
    }

    @Override
    public InterfaceIdentifier getIdentifier() {
        return this.ifaceId;
    }

    @Override
    public InterfaceDefinition getDefinition() {
        return this.definition;
    }

    @Override
    public MethodDefinition getMethodDefinition(MethodIdentifier methodId) {
        // An unknown identifier yields null rather than an exception, as ApiInterface requires.
        if (this.methods.containsKey(methodId)) {
            return this.methods.get(methodId).getDefinition();
        }
        return null;
    }

    @Override
    public MethodResult invoke(ExecutionContext ctx, MethodIdentifier methodId, DataValue input) {
        if (this.methods.containsKey(methodId)) {
            return this.methods.get(methodId).invoke(ctx, input);
        }
        return null;
    }

    /**
     * For subclasses to add methods. A method whose identifier is already registered replaces the
     * earlier one.
     */
    protected void registerMethod(ApiMethod method) {
        MethodIdentifier methodId = method.getIdentifier();
        this.methods.put(methodId, method);
    }

}
