/*
 * A condition that compares the SUM aggregation of a message, or of one of its fields, with an
 * integer through the given operator. The shorter constructor leaves the field null.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

public class SumFunctionExpr extends NumericFunctionExpr {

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
