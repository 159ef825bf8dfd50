// Stand-in for the vAPI runtime (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.BooleanDefinition;

public class BooleanType implements Type {
    @Override
    public DataDefinition toDataDefinition() {
        return BooleanDefinition.getInstance();
    }
}
