// Stand-in for com.vmware.vapi.data.SecretValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public class SecretValue implements DataValue {
    private final char[] value;

    public SecretValue(char[] value) {
        this.value = value;
    }

    public char[] getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.SECRET;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecretValue && java.util.Arrays.equals(value, ((SecretValue) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "<secret>";
    }
}
