// Stand-in for com.vmware.vapi.bindings.convert.EnumConverter, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.convert;

import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.data.StringValue;

/** Maps enumeration constants to and from their string values. */
public interface EnumConverter {
    Object fromValue(StringValue value, EnumType type);

    StringValue toValue(Object enumBinding, EnumType type);
}
