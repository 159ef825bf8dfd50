/*
 * Immutable type and slot index of a variable, which IndexedVarExpr copies.
 */
package com.vmware.loginsight.commons.expr;

public class IndexedVarAttribs {

    public final VarType type;
    public final int index;

    public IndexedVarAttribs(VarType type, int index) {
        this.type = type;
        this.index = index;
    }

}
