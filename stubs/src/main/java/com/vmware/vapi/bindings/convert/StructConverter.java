// Stand-in for com.vmware.vapi.bindings.convert.StructConverter, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.convert;

import com.vmware.vapi.bindings.type.StructType;

/** Builds and reads the Java objects that structures bind to. */
public interface StructConverter {
    BindingBuilder getBindingBuilder(StructType type);

    BindingBrowser getBindingBrowser(StructType type, Object structBinding);

    interface BindingBuilder {
        void setField(String fieldName, Object fieldValue);

        Object build();
    }

    interface BindingBrowser {
        Object getField(String fieldName);
    }
}
