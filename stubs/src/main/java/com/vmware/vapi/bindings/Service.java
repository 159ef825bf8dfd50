// Stand-in for com.vmware.vapi.bindings.Service, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings;

/** Marks the Java interface of an API service. */
public interface Service {
}
