// Stand-in for com.vmware.vapi.bindings.type.OptionalType, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.OptionalDefinition;

public class OptionalType implements Type {
    private final Type elementType;

    public OptionalType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }

    @Override
    public DataDefinition toDataDefinition() {
        return new OptionalDefinition(elementType.toDataDefinition());
    }
}
