// Stand-in for the vAPI runtime (vendor code, not on Maven Central): written from its callers in this repository.
package com.vmware.vapi.bindings;

/** Marks the Java interface of an API service. */
public interface Service {
}
