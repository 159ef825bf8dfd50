// Stand-in for the vAPI runtime (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vapi.data;

/** A value passed to and returned from API methods. */
public interface DataValue {
    DataType getType();
}
