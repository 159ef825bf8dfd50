package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;

/**
 * Utility class to build a {@link StructValue}
 */
public class StructValueBuilder {
    /**
     * Struct value
     */
    private final StructValue structValue;

    /**
     * Struct type
     */
    private final StructType structType;

    /**
     * {@link TypeConverter} to use for converting from bindings value to
     * {@link DataValue}
     */
    private final TypeConverter converter;

    /**
     * Constructor
     *
     * @param structType the expected struct type
     * @param converter Type converter to use to convert Java value to the
     * {@link DataValue} value
     */
    public StructValueBuilder(StructType structType, TypeConverter converter) {
        this.structType = structType;
        // The value takes the type's name and starts with no fields; fields are added one by one.
        this.structValue = new StructValue(structType.getName());
        this.converter = converter;
    }

    /**
     * Add field to the builder
     *
     * @param name Name of the field
     * @param value input value
     */
    public void addStructField(String name, Object value) {
        // name must be a field of structType; the field's type drives the conversion.
        Type fieldType = structType.getField(name);
        DataValue fieldVal = converter.convertToVapi(value, fieldType);
        this.structValue.setField(name, fieldVal);
    }

    /**
     * Get the struct value being built
     *
     * @return underlying struct value
     */
    public StructValue getStructValue() {
        // Returns the live value, not a copy, so later addStructField calls still change it.
        return this.structValue;
    }
}
