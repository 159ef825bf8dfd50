// Stand-in for com.vmware.vapi.data.VoidValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class VoidValue implements DataValue {
    private static final VoidValue INSTANCE = new VoidValue();

    private VoidValue() {
    }

    public static VoidValue getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.VOID;
    }

    @Override
    public String toString() {
        return "void";
    }
}
