/*
 * A condition that compares the STDDEV aggregation of a message, or of one of its fields, with an
 * integer through the given operator. The shorter constructor leaves the field null.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

public class StddevFunctionExpr extends NumericFunctionExpr {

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
