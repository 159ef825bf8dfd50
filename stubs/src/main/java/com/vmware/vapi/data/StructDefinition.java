// Stand-in for com.vmware.vapi.data.StructDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A named structure and the definitions of its fields. */
public class StructDefinition extends DataDefinition {
    private final String name;
    private final Map<String, DataDefinition> fields;

    public StructDefinition(String name, Map<String, DataDefinition> fields) {
        this.name = name;
        this.fields = new LinkedHashMap<String, DataDefinition>(fields);
    }

    public String getName() {
        return name;
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    public boolean hasField(String field) {
        return fields.containsKey(field);
    }

    public DataDefinition getField(String field) {
        return fields.get(field);
    }

    public StructValue newInstance() {
        return new StructValue(name);
    }

    /** True when the value has this structure's name and fields of the defined kinds. */
    public boolean validInstanceOf(StructValue value) {
        return validate(value).isEmpty();
    }

    /** Fills the optional fields the value lacks with unset optionals, nested structures too. */
    @Override
    public void completeValue(DataValue dataValue) {
        if (!(dataValue instanceof StructValue)) {
            return;
        }
        StructValue value = (StructValue) dataValue;
        for (Map.Entry<String, DataDefinition> field : fields.entrySet()) {
            DataDefinition def = field.getValue();
            if (!value.hasField(field.getKey())) {
                if (def.getType() == DataType.OPTIONAL) {
                    value.setField(field.getKey(), new OptionalValue());
                }
            } else {
                def.completeValue(value.getField(field.getKey()));
            }
        }
    }

    @Override
    public DataType getType() {
        return DataType.STRUCTURE;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Message> validate(DataValue value) {
        List<Message> errors = super.validate(value);
        if (!errors.isEmpty()) {
            return errors;
        }
        StructValue struct = (StructValue) value;
        if (name != null && !name.equals(struct.getName())) {
            errors.add(MessageFactory.getMessage("vapi.data.structure.name.mismatch", name, struct.getName()));
        }
        for (Map.Entry<String, DataDefinition> field : fields.entrySet()) {
            if (!struct.hasField(field.getKey())) {
                if (field.getValue().getType() != DataType.OPTIONAL) {
                    errors.add(MessageFactory.getMessage("vapi.data.structure.field.missing", field.getKey()));
                }
            } else {
                errors.addAll(field.getValue().validate(struct.getField(field.getKey())));
            }
        }
        for (String field : struct.getFieldNames()) {
            if (!fields.containsKey(field)) {
                errors.add(MessageFactory.getMessage("vapi.data.structure.field.invalid", field));
            }
        }
        return errors;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        StructDefinition other = (StructDefinition) o;
        return java.util.Objects.equals(name, other.name) && fields.equals(other.fields);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name) * 31 + fields.keySet().hashCode();
    }

    @Override
    public String toString() {
        return name + fields;
    }
}
