package com.vmware.vapi.bindings;

/**
 * Interface to identify Structure classes in the bindings
 *
 */
public interface Structure {
    // Interface to identify Structure classes
}
