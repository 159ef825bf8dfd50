// Stand-in for com.vmware.vapi.data.StructValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import com.vmware.vapi.CoreException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A named structure of named field values. */
public class StructValue implements DataValue {
    private final String name;
    private final Map<String, DataValue> fields = new LinkedHashMap<String, DataValue>();

    public StructValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setField(String field, DataValue value) {
        if (value == null) {
            throw new CoreException("vapi.data.structure.setfield.null", field);
        }
        fields.put(field, value);
    }

    public void setField(String field, String value) {
        setField(field, new StringValue(value));
    }

    public void setField(String field, boolean value) {
        setField(field, BooleanValue.getInstance(value));
    }

    public DataValue getField(String field) {
        DataValue value = fields.get(field);
        if (value == null) {
            throw new CoreException("vapi.data.structure.getfield.unknown", field);
        }
        return value;
    }

    public String getString(String field) {
        return typed(field, StringValue.class).getValue();
    }

    public ListValue getList(String field) {
        return typed(field, ListValue.class);
    }

    public StructValue getStruct(String field) {
        return typed(field, StructValue.class);
    }

    public OptionalValue getOptional(String field) {
        return typed(field, OptionalValue.class);
    }

    private <T extends DataValue> T typed(String field, Class<T> type) {
        DataValue value = getField(field);
        if (!type.isInstance(value)) {
            throw new CoreException("vapi.data.structure.getfield.mismatch", field,
                    type.getSimpleName(), value.getClass().getSimpleName());
        }
        return type.cast(value);
    }

    public boolean hasField(String field) {
        return fields.containsKey(field);
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    public Map<String, DataValue> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public DataType getType() {
        return DataType.STRUCTURE;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StructValue other = (StructValue) o;
        return java.util.Objects.equals(name, other.name) && fields.equals(other.fields);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name) * 31 + fields.hashCode();
    }

    @Override
    public String toString() {
        return name + fields;
    }
}
