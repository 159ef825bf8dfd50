/*
 * Base for expression nodes with two operands; subclasses supply only the operator text, which
 * toString places between the two parenthesized operands.
 */
package com.vmware.loginsight.commons.expr;

public abstract class BinaryExpr extends ExprNode {
    protected final ExprNode left;
    protected final ExprNode right;

    /**
     * Package-private, so only subclasses in this package can create binary nodes.
     */
    BinaryExpr(ExprNode left, ExprNode right) {
        this.left = left;
        this.right = right;
    }

    public ExprNode getLeft() {
        return left;
    }

    public ExprNode getRight() {
        return right;
    }

    /**
     * Both operands in parentheses around the operator, e.g. "(a="x") and (b="y")".
     */
    @Override
    public String toString() {
        return "(" + left.toString() + ") " + operStr() + " (" + right.toString() + ")";
    }

    protected abstract String operStr();
}
