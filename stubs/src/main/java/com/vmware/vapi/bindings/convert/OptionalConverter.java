// Stand-in for com.vmware.vapi.bindings.convert.OptionalConverter, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.convert;

/** Maps optional values to their Java form. */
public interface OptionalConverter {
    Object getOptional(Object elementBinding);

    Object getElement(Object optionalBinding);

    boolean isSet(Object optionalBinding);
}
