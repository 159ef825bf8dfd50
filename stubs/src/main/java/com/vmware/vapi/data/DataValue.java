// Stand-in for com.vmware.vapi.data.DataValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

/** A value passed to and returned from API methods. */
public interface DataValue {
    DataType getType();
}
