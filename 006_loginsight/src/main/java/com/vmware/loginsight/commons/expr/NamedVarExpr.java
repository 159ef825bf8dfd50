/*
 * Variable node whose value is fetched by identifier from the execution context on each
 * evaluation.
 */
package com.vmware.loginsight.commons.expr;

public class NamedVarExpr extends VarExpr {

	public NamedVarExpr(String identifier) {
		super(identifier);
	}

	@Override
	public VarValue getVal(ExecContext context) throws VarDoesNotExist {
		return context.getNamedVarVal(identifier);
	}
}
