/*
 * Variable reference resolved by position: its type and index are copied from the attributes at
 * construction, and getVal asks the execution context for the value at that index.
 */
package com.vmware.loginsight.commons.expr;

public class IndexedVarExpr extends VarExpr {

    public final VarType type;
    public final int index;

    public IndexedVarExpr(String identifier, IndexedVarAttribs attribs) {
        super(identifier);
        this.type = attribs.type;
        this.index = attribs.index;
    }

    @Override
    public VarType getType() {
        return this.type;
    }

    @Override
    public VarValue getVal(ExecContext context) throws VarDoesNotExist {
        return context.getIndexedVarVal(this.index);
    }

}
