/*
 * Negates its operand's boolean result and prints as not followed by the parenthesised operand.
 */
package com.vmware.loginsight.commons.expr;

public class NotExpr extends UnaryExpr {

    public NotExpr(ExprNode operand) {
        super(operand);
    }

    @Override
    public boolean eval(ExecContext context) {
        return !operand.eval(context);
    }

    @Override
    protected String operStr() {
        return "not";
    }

}
