/*
 * Evaluates the != operator as the negation of value equality on the variable.
 */
package com.vmware.loginsight.commons.expr;

public class NEQExpr extends ComparisonExpr {

    public NEQExpr(VarExpr left, String right) {
        super(left, right);
    }

    @Override
    public boolean eval(ExecContext context) {
        try {
            return !getLeftVal(context).equals(right);
        } catch (ValueError e) {
            // Any ValueError, including a missing variable, yields false, so a failed read does
            // not make != true.
            return false;
        }
    }

    @Override
    protected String operStr() {
        return "!=";
    }

}
