/*
 * MAX condition whose validation, symbol lookup and formatting come from NumericFunctionExpr, with
 * the display name "MAX".
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

public class MaxFunctionExpr extends NumericFunctionExpr {
    public MaxFunctionExpr(String m, String f, Operations.CompOp op, int v) {
        super(AggregationFunctions.Function.MAX, m, f, op, v);
    }

    @Override
    protected String getFunctionName() {
        return "MAX";
    }
}
