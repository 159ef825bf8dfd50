// Stand-in for com.vmware.vapi.data.DefinitionVisitor, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

/** Visits a data definition by its kind. */
public interface DefinitionVisitor {
    void visit(VoidDefinition def);

    void visit(BooleanDefinition def);

    void visit(IntegerDefinition def);

    void visit(DoubleDefinition def);

    void visit(StringDefinition def);

    void visit(SecretDefinition def);

    void visit(BlobDefinition def);

    void visit(OptionalDefinition def);

    void visit(ListDefinition def);

    void visit(StructDefinition def);

    void visit(OpaqueDefinition def);
}
