// Stand-in for com.vmware.vapi.data.DataDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import java.util.ArrayList;
import java.util.List;

/** Describes the shape of a data value. */
public abstract class DataDefinition {
    public abstract DataType getType();

    public abstract void accept(DefinitionVisitor visitor);

    /** Checks a value against this definition; returns the problems found (empty when it fits). */
    public List<Message> validate(DataValue value) {
        List<Message> errors = new ArrayList<Message>();
        if (value == null || value.getType() != getType()) {
            errors.add(MessageFactory.getMessage("vapi.data.validate.mismatch", getType().toString(),
                    value == null ? "null" : value.getType().toString()));
        }
        return errors;
    }

    /** Fills in what a value built from partial input lacks (unset optionals); nothing for most kinds. */
    public void completeValue(DataValue value) {
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getType().hashCode();
    }

    @Override
    public String toString() {
        return getType().toString();
    }
}
