// Stand-in for com.vmware.vapi.data.SecretDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class SecretDefinition extends DataDefinition {
    private static final SecretDefinition INSTANCE = new SecretDefinition();

    private SecretDefinition() {
    }

    public static SecretDefinition getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.SECRET;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }
}
