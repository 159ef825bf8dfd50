// Stand-in for com.vmware.vapi.data.StringValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public class StringValue implements DataValue {
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.STRING;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && java.util.Objects.equals(value, ((StringValue) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
