// Stand-in for com.vmware.vapi.data.DataType, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

/** The kinds of data values and definitions; the number is what the JSON messages carry. */
public enum DataType {
    INTEGER(1), DOUBLE(2), BOOLEAN(3), STRING(4), BLOB(5), LIST(6), STRUCTURE(7),
    OPTIONAL(8), VOID(9), OPAQUE(10), SECRET(11), ERROR(12);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
