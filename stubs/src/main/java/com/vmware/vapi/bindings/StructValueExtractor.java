// Stand-in for com.vmware.vapi.bindings.StructValueExtractor, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.data.StructValue;

/** Reads the fields of a method's input structure as Java values. */
public class StructValueExtractor {
    private final StructValue structValue;
    private final StructType structType;
    private final TypeConverter converter;

    public StructValueExtractor(StructValue structValue, StructType structType, TypeConverter converter) {
        this.structValue = structValue;
        this.structType = structType;
        this.converter = converter;
    }

    public Object valueForField(String name) {
        Type fieldType = structType.getField(name);
        while (fieldType instanceof TypeReference) {
            fieldType = ((TypeReference) fieldType).resolve();
        }
        if (!structValue.hasField(name) && fieldType instanceof OptionalType) {
            return null;
        }
        return converter.convertToJava(structValue.getField(name), fieldType);
    }
}
