/*
 * A condition that compares the UCOUNT aggregation of a message, or of one of its fields, with an
 * integer through the given operator. The shorter constructor leaves the field null.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

public class UCountFunctionExpr extends NumericFunctionExpr {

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
