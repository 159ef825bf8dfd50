// Stand-in for com.vmware.vapi.bindings.type.TypeReference, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;

/** A type that is looked up when first needed, so that definitions may refer to each other. */
public abstract class TypeReference implements Type {
    public abstract Type resolve();

    @Override
    public DataDefinition toDataDefinition() {
        return resolve().toDataDefinition();
    }
}
