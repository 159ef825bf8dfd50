/*
 * Named variable node: evaluating it as a condition returns false, its type defaults to UNKNOWN,
 * and subclasses supply getVal.
 */
package com.vmware.log.forwarder.li.agents.expr;

public abstract class VarExpr extends ExprNode {
	public final String identifier;

	public VarExpr(String ident) {
		this.identifier = ident;
	}

	@Override
	public boolean eval(ExecContext context) {
		return false;
	}

	@Override
	public String toString() {
		return identifier;
	}

	public VarType getType() {
		return VarType.UNKNOWN;
	}

	abstract public VarValue getVal(ExecContext context) throws VarDoesNotExist;
}
