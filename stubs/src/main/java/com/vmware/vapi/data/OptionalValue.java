// Stand-in for com.vmware.vapi.data.OptionalValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import java.util.Objects;

/** A value that may be unset. */
public class OptionalValue implements DataValue {
    private final DataValue value;

    public OptionalValue() {
        this(null);
    }

    public OptionalValue(DataValue value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != null;
    }

    public DataValue getValue() {
        return value;
    }

    /** The value, which must be set and be a list. */
    public ListValue getList() {
        if (!isSet()) {
            throw new com.vmware.vapi.CoreException("vapi.data.optional.getvalue.unset");
        }
        if (!(value instanceof ListValue)) {
            throw new com.vmware.vapi.CoreException("vapi.data.optional.getvalue.mismatch",
                    DataType.LIST.toString(), value.getType().toString());
        }
        return (ListValue) value;
    }

    @Override
    public DataType getType() {
        return DataType.OPTIONAL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OptionalValue && Objects.equals(value, ((OptionalValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return isSet() ? "Optional(" + value + ")" : "Optional(unset)";
    }
}
