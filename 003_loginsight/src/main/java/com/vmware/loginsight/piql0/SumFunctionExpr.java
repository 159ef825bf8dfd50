/*
 * Sum condition over a message field compared with an integer; the two-argument form passes a null
 * field.
 */
package com.vmware.loginsight.piql0;

public class SumFunctionExpr  extends NumericFunctionExpr {

	public SumFunctionExpr(String m, String f, Operations.CompOp op, int v) {
		super(AggregationFunctions.Function.SUM, m, f, op, v);
	}
	
	public SumFunctionExpr(String m, Operations.CompOp op, int v) {
		this(m, null, op, v);
	}
	
	@Override
	protected String getFunctionName() {
		return "SUM";
	}
}
