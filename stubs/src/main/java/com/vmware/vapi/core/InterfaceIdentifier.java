// Stand-in for com.vmware.vapi.core.InterfaceIdentifier, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.core;

/** Names an API interface. */
public class InterfaceIdentifier {
    private final String name;

    public InterfaceIdentifier(String name) {
        if (name == null) {
            throw new NullPointerException("name must be not null");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof InterfaceIdentifier && name.equals(((InterfaceIdentifier) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
