// Stand-in for com.vmware.vapi.core.InterfaceDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.core;

import java.util.Collections;
import java.util.Set;

/** An interface and the identifiers of its methods. */
public class InterfaceDefinition {
    private final InterfaceIdentifier id;
    private final Set<MethodIdentifier> methodIds;

    public InterfaceDefinition(InterfaceIdentifier id, Set<MethodIdentifier> methodIds) {
        this.id = id;
        this.methodIds = methodIds;
    }

    public InterfaceIdentifier getIdentifier() {
        return id;
    }

    public Set<MethodIdentifier> getMethodIdentifiers() {
        return Collections.unmodifiableSet(methodIds);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof InterfaceDefinition)) {
            return false;
        }
        InterfaceDefinition other = (InterfaceDefinition) obj;
        return id.equals(other.id) && methodIds.equals(other.methodIds);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id + " " + methodIds;
    }
}
