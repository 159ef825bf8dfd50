// Stand-in for com.vmware.vapi.data.ListDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import java.util.List;

public class ListDefinition extends DataDefinition {
    private final DataDefinition elementType;

    public ListDefinition(DataDefinition elementType) {
        this.elementType = elementType;
    }

    public DataDefinition getElementType() {
        return elementType;
    }

    public ListValue newInstance() {
        return new ListValue();
    }

    @Override
    public DataType getType() {
        return DataType.LIST;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Message> validate(DataValue value) {
        List<Message> errors = super.validate(value);
        if (errors.isEmpty()) {
            int i = 0;
            for (DataValue element : (ListValue) value) {
                if (!elementType.validate(element).isEmpty()) {
                    errors.add(MessageFactory.getMessage("vapi.data.list.invalid.entry", String.valueOf(element), String.valueOf(i)));
                }
                i++;
            }
        }
        return errors;
    }

    @Override
    public void completeValue(DataValue value) {
        if (value instanceof ListValue) {
            for (DataValue element : (ListValue) value) {
                elementType.completeValue(element);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(elementType, ((ListDefinition) o).elementType);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + java.util.Objects.hashCode(elementType);
    }

    @Override
    public String toString() {
        return "LIST<" + elementType + ">";
    }
}
