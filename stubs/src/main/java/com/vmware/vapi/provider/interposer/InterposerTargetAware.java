// Stand-in for com.vmware.vapi.provider.interposer.InterposerTargetAware, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.provider.interposer;

/** Receives the target it may register interposers with. */
public interface InterposerTargetAware {
    void setInterposerTarget(InterposerTarget interposerTarget);
}
