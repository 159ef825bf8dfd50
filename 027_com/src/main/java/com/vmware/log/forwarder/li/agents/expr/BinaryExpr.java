/*
 * Base of expression nodes with two operands; toString wraps each operand in parentheses around
 * operStr, giving (x) op (y).
 */
package com.vmware.log.forwarder.li.agents.expr;

public abstract class BinaryExpr extends ExprNode {
	protected final ExprNode left;
	protected final ExprNode right;

	BinaryExpr(ExprNode left, ExprNode right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public String toString() {
		return "(" + left.toString() + ") " + operStr() + " (" + right.toString() + ")";
	}

	protected abstract String operStr();
}
