// Stand-in for com.vmware.vapi.data.BlobValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public class BlobValue implements DataValue {
    private final byte[] value;

    public BlobValue(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.BLOB;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlobValue && java.util.Arrays.equals(value, ((BlobValue) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "<blob " + value.length + " bytes>";
    }
}
