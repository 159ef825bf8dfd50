/*
 * Numeric condition using the COUNT aggregation; the three-argument constructor passes null for f.
 */
package com.vmware.loginsight.piql0;

public class CountFunctionExpr extends NumericFunctionExpr {

    public CountFunctionExpr(String m, String f, Operations.CompOp op, int v) {
        super(AggregationFunctions.Function.COUNT, m, f, op, v);
    }

    public CountFunctionExpr(String m, Operations.CompOp op, int v) {
        this(m, null, op, v);
    }

    @Override
    protected String getFunctionName() {
        return "COUNT";
    }
}
