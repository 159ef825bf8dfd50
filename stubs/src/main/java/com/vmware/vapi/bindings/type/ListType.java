// Stand-in for com.vmware.vapi.bindings.type.ListType, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.ListDefinition;

public class ListType implements Type {
    private final Type elementType;

    public ListType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }

    @Override
    public DataDefinition toDataDefinition() {
        return new ListDefinition(elementType.toDataDefinition());
    }
}
