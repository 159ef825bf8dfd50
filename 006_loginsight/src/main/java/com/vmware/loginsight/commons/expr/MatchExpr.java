/*
 * Evaluates the =~ operator by matching the variable's value against the right-hand value; any
 * ValueError makes the match false.
 */
package com.vmware.loginsight.commons.expr;

public class MatchExpr extends ComparisonExpr {

    public MatchExpr(VarExpr left, String right) {
        super(left, right);
    }

    @Override
    public boolean eval(ExecContext context) {
        // A missing variable or a type mismatch is caught here rather than propagated.
        try {
            return getLeftVal(context).matches(right);
        } catch (ValueError e) {
            return false;
        }
    }

    @Override
    protected String operStr() {
        return "=~";
    }

}
