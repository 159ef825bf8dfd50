/*
 * Logical AND of two subtrees; Java's short-circuit && evaluates the right side only when the left
 * is true.
 */
package com.vmware.loginsight.commons.expr;

public class AndExpr extends BinaryExpr {

    public AndExpr(ExprNode left, ExprNode right) {
        super(left, right);
    }

    @Override
    public boolean eval(ExecContext context) {
        return this.left.eval(context) && this.right.eval(context);
    }

    @Override
    protected String operStr() {
        return "and";
    }

}
