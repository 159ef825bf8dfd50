// Stand-in for com.vmware.vapi.bindings.type.Type, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;

/** The binding type of a value: how a Java value maps to a data value. */
public interface Type {
    DataDefinition toDataDefinition();
}
