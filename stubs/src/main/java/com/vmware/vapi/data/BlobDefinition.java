// Stand-in for the vAPI runtime (vendor code, not on Maven Central): written from its callers in this repository.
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
