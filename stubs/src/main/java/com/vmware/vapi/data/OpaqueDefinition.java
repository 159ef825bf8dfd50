// Stand-in for com.vmware.vapi.data.OpaqueDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class OpaqueDefinition extends DataDefinition {
    private static final OpaqueDefinition INSTANCE = new OpaqueDefinition();

    private OpaqueDefinition() {
    }

    public static OpaqueDefinition getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.OPAQUE;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public java.util.List<com.vmware.vapi.Message> validate(DataValue value) {
        java.util.List<com.vmware.vapi.Message> errors = new java.util.ArrayList<com.vmware.vapi.Message>();
        if (value == null) {
            errors.add(com.vmware.vapi.MessageFactory.getMessage("vapi.data.opaque.definition.null.value"));
        }
        return errors;
    }
}
