// Stand-in for com.vmware.vapi.data.IntegerDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class IntegerDefinition extends DataDefinition {
    private static final IntegerDefinition INSTANCE = new IntegerDefinition();

    private IntegerDefinition() {
    }

    public static IntegerDefinition getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.INTEGER;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }
}
