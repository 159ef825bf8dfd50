package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.data.DataValue;

/**
 * Utility class to convert values between {@link DataValue} and Java bindings data-type representation.
 */
public interface TypeConverter {

    /**
     * Convert a {@link DataValue} object into a Java bindings value object.
     *
     * @param <T> Result type
     * @param dataValue Data value to convert
     * @param type Bindings type to use for conversion
     * @return The converted value
     */
    public <T> T convertToJava(DataValue dataValue, Type type);

    /**
     * Convert a Java object into a {@link DataValue};
     *
     * @param value Input Java object
     * @param type Bindings type to use
     * @return converted value
     */
    public DataValue convertToVapi(Object value, Type type);

}
