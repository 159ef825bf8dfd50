// Stand-in for com.vmware.vapi.data.VoidDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class VoidDefinition extends DataDefinition {
    private static final VoidDefinition INSTANCE = new VoidDefinition();

    private VoidDefinition() {
    }

    public static VoidDefinition getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.VOID;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }
}
