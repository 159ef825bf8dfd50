/*
 * Base for one-operand nodes: it holds the operand and prints the subclass's operator before the
 * parenthesised operand, e.g. not (x).
 */
package com.vmware.loginsight.commons.expr;

public abstract class UnaryExpr extends ExprNode {
    protected final ExprNode operand;

    UnaryExpr(ExprNode operand) {
        this.operand = operand;
    }

    public ExprNode getOperand() {
        return operand;
    }

    @Override
    public String toString() {
        return operStr() + " (" + operand.toString() + ")";
    }

    protected abstract String operStr();
}
