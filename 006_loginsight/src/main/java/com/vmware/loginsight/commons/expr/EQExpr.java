/*
 * Equality test of the variable's runtime value against the typed constant; any ValueError while
 * reading or comparing yields false instead of propagating.
 */
package com.vmware.loginsight.commons.expr;

public class EQExpr extends ComparisonExpr {

    public EQExpr(VarExpr left, String right) {
        super(left, right);
    }

    @Override
    public boolean eval(ExecContext context) {
        try {
            return getLeftVal(context).equals(this.right);
        } catch (ValueError e) {
            return false;
        }
    }

    @Override
    protected String operStr() {
        return "=";
    }

}
