package com.vmware.loginsight.commons.expr;

public abstract class VarExpr extends ExprNode {
	public final String identifier;

	public VarExpr(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Captures variable value relative to current data context, to be used in subsequent expression
	 * evaluation.
	 * 
	 * @return the value of variable in current record
	 */
	public abstract VarValue getVal(ExecContext context) throws VarDoesNotExist;

	public boolean eval(ExecContext context) {
		// no direct operation supported, return false
		return false;
	}

	public String toString() {
		return this.identifier;
	}

	public VarType getType() {
		return VarType.UNKNOWN;
	}

}
