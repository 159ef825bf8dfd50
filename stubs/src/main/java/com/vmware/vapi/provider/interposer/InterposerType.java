// Stand-in for com.vmware.vapi.provider.interposer.InterposerType, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.provider.interposer;

/** When an interposer runs around a call: it may veto it, or run before or after it. */
public enum InterposerType {
    VETO, PRE, POST
}
