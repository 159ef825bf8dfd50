/*
 * Base for one-operand expression nodes; toString renders the subclass's operator text followed by
 * the parenthesized operand.
 */
package com.vmware.log.forwarder.li.agents.expr;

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
