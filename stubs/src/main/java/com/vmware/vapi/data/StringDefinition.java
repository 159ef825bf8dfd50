// Stand-in for com.vmware.vapi.data.StringDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class StringDefinition extends DataDefinition {
    private static final StringDefinition INSTANCE = new StringDefinition();

    private StringDefinition() {
    }

    public static StringDefinition getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.STRING;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }
}
