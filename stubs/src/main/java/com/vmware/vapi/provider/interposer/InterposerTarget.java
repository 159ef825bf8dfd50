// Stand-in for com.vmware.vapi.provider.interposer.InterposerTarget, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.provider.interposer;

import com.vmware.vapi.core.MethodIdentifier;
import java.util.List;

/** Something interposer methods can be registered with. */
public interface InterposerTarget {
    List<MethodIdentifier> getInterposers(InterposerType interposerType);

    void registerInterposer(MethodIdentifier methodId, InterposerType interposerType);

    void unregisterInterposer(MethodIdentifier methodId, InterposerType interposerType);
}
