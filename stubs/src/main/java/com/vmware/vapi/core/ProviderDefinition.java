// Stand-in for com.vmware.vapi.core.ProviderDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.core;

/** Identifies an API provider. */
public class ProviderDefinition {
    private final String identifier;

    public ProviderDefinition(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ProviderDefinition
                && java.util.Objects.equals(identifier, ((ProviderDefinition) obj).identifier);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(identifier);
    }

    @Override
    public String toString() {
        return identifier;
    }
}
