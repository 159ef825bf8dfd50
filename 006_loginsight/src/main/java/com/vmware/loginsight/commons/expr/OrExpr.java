/*
 * Logical or of two subexpressions; || short-circuits, so the right side runs only when the left
 * is false.
 */
package com.vmware.loginsight.commons.expr;

public class OrExpr extends BinaryExpr {

    public OrExpr(ExprNode left, ExprNode right) {
        super(left, right);
    }

    @Override
    public boolean eval(ExecContext context) {
        return left.eval(context) || right.eval(context);
    }

    @Override
    protected String operStr() {
        return "or";
    }

}
