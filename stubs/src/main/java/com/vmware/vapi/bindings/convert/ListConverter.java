// Stand-in for com.vmware.vapi.bindings.convert.ListConverter, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.convert;

/** Builds and reads the Java objects that lists bind to. */
public interface ListConverter {
    BindingBuilder getBindingBuilder();

    BindingBrowser getBindingBrowser(Object listBinding);

    interface BindingBuilder {
        void addElement(Object elementBinding);

        Object build();
    }

    interface BindingBrowser extends Iterable<Object> {
    }
}
