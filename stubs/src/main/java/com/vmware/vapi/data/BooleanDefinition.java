// Stand-in for com.vmware.vapi.data.BooleanDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class BooleanDefinition extends DataDefinition {
    private static final BooleanDefinition INSTANCE = new BooleanDefinition();

    private BooleanDefinition() {
    }

    public static BooleanDefinition getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.BOOLEAN;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }
}
