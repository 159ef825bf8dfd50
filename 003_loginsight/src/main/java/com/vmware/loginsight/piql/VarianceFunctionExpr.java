/*
 * Builds a numeric aggregation expression that applies VARIANCE to a field and compares the result
 * to an int with op.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

public class VarianceFunctionExpr extends NumericFunctionExpr {

    public VarianceFunctionExpr(String field, String bucketSize, Operations.CompOp op, int value) {
        super(AggregationFunctions.Function.VARIANCE, field, bucketSize, op, value);
    }

    public VarianceFunctionExpr(String field, Operations.CompOp op, int value) {
        // Passes a null bucketSize to the full constructor.
        this(field, null, op, value);
    }

    @Override
    protected String getFunctionName() {
        return "VARIANCE";
    }

}
