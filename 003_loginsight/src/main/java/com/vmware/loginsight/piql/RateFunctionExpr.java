/*
 * A condition that compares the RATE aggregation of a message field against an integer. It always
 * renders the field, as RATE(message, field) followed by the operator and the value.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

public class RateFunctionExpr extends NumericFunctionExpr {

	public RateFunctionExpr(String m, String f, Operations.CompOp op, int v) {
		super(AggregationFunctions.Function.RATE, m, f, op, v);
	}
	
	@Override
	protected String getFunctionName() {
		return "RATE";
	}

    @Override
    public String toString() {
        return String.format("%s(%s, %s)%s%d", getFunctionName(), message, field, Operations.toString(op), value);
    }
}
