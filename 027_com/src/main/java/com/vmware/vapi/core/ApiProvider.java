package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

import java.util.Set;

/**
 * Interface used to enumerate the services which a provider provides.
 */
public interface ApiProvider {
    /**
     * Fetch the definition of the provider.
     *
     * @return The provider definition.
     */
    public ProviderDefinition getDefinition();

    /**
     * Enumerate the interfaces provided/aggregated by this provider.
     *
     * @return Collection of interface identifiers
     */
    public Set<InterfaceIdentifier> getInterfaceIdentifiers();

    /**
     * Enumerate the methods provided/aggregated by this provider.
     *
     * @return Set of method identifiers
     */
    public Set<MethodIdentifier> getMethodIdentifiers();

    /**
     * Get the interface definition for the given interface id.
     *
     * @param interfaceId Identifier of the interface
     * @return The interface definition for this interface, or null if it is
     *    not provided by the provider.
     */
    public InterfaceDefinition getInterface(InterfaceIdentifier interfaceId);

    /**
     * Get the interface definitions for the given ids.
     *
     * @param interfaceIds Identifiers of the interfaces
     * @return Collection of interface definitions
     */
    public Set<InterfaceDefinition> getInterfaces(Set<InterfaceIdentifier> interfaceIds);

    /**
     * Get the method definition for the given method id.
     *
     * @param methodId Method identifier
     * @return The method definition for the given id, or null if it is not
     *    provided by the provider
     */
    public MethodDefinition getMethod(MethodIdentifier methodId);

    /**
     * Get the method definitions for the given method ids.
     *
     * @param methodIds Method identifiers
     * @return Collection of method definitions
     */
    public Set<MethodDefinition> getMethods(Set<MethodIdentifier> methodIds);

    /**
     * Invoke a method on this provider. The final result is a MethodResult
     * object.
     *
     * @param ctx Execution Context
     * @param methodId The operation identifier
     * @param input The input parameters to the operation as a {@link com.vmware.vapi.data.StructValue}
     * @return {@link MethodResult}
     */
    public MethodResult invokeMethod(ExecutionContext ctx,
                                     MethodIdentifier methodId,
                                     DataValue input);
}
