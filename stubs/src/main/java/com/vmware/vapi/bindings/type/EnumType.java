// Stand-in for com.vmware.vapi.bindings.type.EnumType, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.StringDefinition;

/** An enumeration, carried as the constant's name. */
public class EnumType implements Type {
    private final Class<?> bindingClass;

    public EnumType(Class<?> bindingClass) {
        this.bindingClass = bindingClass;
    }

    public Class<?> getBindingClass() {
        return bindingClass;
    }

    @Override
    public DataDefinition toDataDefinition() {
        return StringDefinition.getInstance();
    }
}
