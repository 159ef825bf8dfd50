// Stand-in for com.vmware.vapi.bindings.type.VoidType, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.VoidDefinition;

public class VoidType implements Type {
    @Override
    public DataDefinition toDataDefinition() {
        return VoidDefinition.getInstance();
    }
}
