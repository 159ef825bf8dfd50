// Stand-in for com.vmware.vapi.bindings.type.BooleanType, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.BooleanDefinition;

public class BooleanType implements Type {
    @Override
    public DataDefinition toDataDefinition() {
        return BooleanDefinition.getInstance();
    }
}
