package com.vmware.loginsight.api;

import com.vmware.vapi.bindings.StructEqualsUtil;
import com.vmware.vapi.bindings.Structure;

public final class InternalServerError implements Structure {

    @Override
    public boolean equals(Object obj) {
        return StructEqualsUtil.areEqual(this, obj, StructDefinitions.internalServerError);
    }

    @Override
    public int hashCode() {
        return StructEqualsUtil.computeHashCode(this, StructDefinitions.internalServerError);
    }

    @Override
    public String toString() {
        return StructEqualsUtil.convertToString(this, StructDefinitions.internalServerError);
    }

}
