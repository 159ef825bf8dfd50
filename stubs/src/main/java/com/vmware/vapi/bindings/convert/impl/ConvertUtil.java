// Stand-in for com.vmware.vapi.bindings.convert.impl.ConvertUtil, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.convert.impl;

import com.vmware.vapi.CoreException;

/** Casts a binding object to the class a converter expects. */
public final class ConvertUtil {
    private ConvertUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T narrowType(Object value, Class<?> expected) {
        if (!expected.isInstance(value)) {
            throw new CoreException("vapi.bindings.typeconverter.unexpected.java.class",
                    expected.getCanonicalName(), value == null ? "null" : value.getClass().getCanonicalName());
        }
        return (T) value;
    }
}
