package com.vmware.loginsight.api;

import com.vmware.vapi.bindings.StructEqualsUtil;
import com.vmware.vapi.bindings.Structure;

/**
 * Equality, hashing and text are all driven by the same timedOut descriptor, which keeps the three
 * consistent with one another.
 */
public final class TimedOut implements Structure {

    @Override
    public boolean equals(Object o) {
        return StructEqualsUtil.areEqual(this, o, StructDefinitions.timedOut);
    }

    @Override
    public int hashCode() {
        return StructEqualsUtil.computeHashCode(this, StructDefinitions.timedOut);
    }

    @Override
    public String toString() {
        return StructEqualsUtil.convertToString(this, StructDefinitions.timedOut);
    }

}
