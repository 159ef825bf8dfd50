// Stand-in for com.vmware.vapi.data.DoubleDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class DoubleDefinition extends DataDefinition {
    private static final DoubleDefinition INSTANCE = new DoubleDefinition();

    private DoubleDefinition() {
    }

    public static DoubleDefinition getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.DOUBLE;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }
}
