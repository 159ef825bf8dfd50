/*
 * Standard deviation condition over a message field compared with an integer; the two-argument
 * form passes a null field.
 */
package com.vmware.loginsight.piql0;

public class StddevFunctionExpr  extends NumericFunctionExpr {

	public StddevFunctionExpr(String m, String f, Operations.CompOp op, int v) {
		super(AggregationFunctions.Function.STDDEV, m, f, op, v);
	}
	
	public StddevFunctionExpr(String m, Operations.CompOp op, int v) {
		this(m, null, op, v);
	}
	
	@Override
	protected String getFunctionName() {
		return "STDDEV";
	}
}
