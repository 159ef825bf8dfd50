/*
 * Unique-count condition over a message field compared with an integer; the two-argument form
 * passes a null field.
 */
package com.vmware.loginsight.piql0;

public class UCountFunctionExpr  extends NumericFunctionExpr {

	public UCountFunctionExpr(String m, String f, Operations.CompOp op, int v) {
		super(AggregationFunctions.Function.UCOUNT, m, f, op, v);
	}
	
	public UCountFunctionExpr(String m, Operations.CompOp op, int v) {
		this(m, null, op, v);
	}
	
	@Override
	protected String getFunctionName() {
		return "UCOUNT";
	}
}
