/*
 * Numeric condition using the AVG aggregation; the three-argument constructor passes null for f.
 */
package com.vmware.loginsight.piql0;

public class AvgFunctionExpr extends NumericFunctionExpr {

    public AvgFunctionExpr(String m, String f, Operations.CompOp op, int v) {
        super(AggregationFunctions.Function.AVG, m, f, op, v);
    }

    public AvgFunctionExpr(String m, Operations.CompOp op, int v) {
        this(m, null, op, v);
    }

    @Override
    protected String getFunctionName() {
        return "AVG";
    }

}
