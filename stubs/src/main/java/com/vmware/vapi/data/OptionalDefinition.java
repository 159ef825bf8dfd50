// Stand-in for com.vmware.vapi.data.OptionalDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import java.util.List;

public class OptionalDefinition extends DataDefinition {
    private final DataDefinition elementType;

    public OptionalDefinition(DataDefinition elementType) {
        this.elementType = elementType;
    }

    public DataDefinition getElementType() {
        return elementType;
    }

    @Override
    public DataType getType() {
        return DataType.OPTIONAL;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Message> validate(DataValue value) {
        List<Message> errors = super.validate(value);
        if (errors.isEmpty() && ((OptionalValue) value).isSet()) {
            List<Message> inner = elementType.validate(((OptionalValue) value).getValue());
            if (!inner.isEmpty()) {
                errors.add(MessageFactory.getMessage("vapi.data.optional.validate"));
                errors.addAll(inner);
            }
        }
        return errors;
    }

    @Override
    public void completeValue(DataValue value) {
        if (value instanceof OptionalValue && ((OptionalValue) value).isSet()) {
            elementType.completeValue(((OptionalValue) value).getValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(elementType, ((OptionalDefinition) o).elementType);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + java.util.Objects.hashCode(elementType);
    }

    @Override
    public String toString() {
        return "OPTIONAL<" + elementType + ">";
    }
}
