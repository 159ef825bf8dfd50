// Stand-in for com.vmware.vapi.data.BlobDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

public final class BlobDefinition extends DataDefinition {
    private static final BlobDefinition INSTANCE = new BlobDefinition();

    private BlobDefinition() {
    }

    public static BlobDefinition getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.BLOB;
    }

    @Override
    public void accept(DefinitionVisitor visitor) {
        visitor.visit(this);
    }
}
