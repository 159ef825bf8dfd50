/*
 * MIN condition whose validation, symbol lookup and formatting come from NumericFunctionExpr, with
 * the display name "MIN".
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;

public class MinFunctionExpr extends NumericFunctionExpr {
    public MinFunctionExpr(String m, String f, Operations.CompOp op, int v) {
        super(AggregationFunctions.Function.MIN, m, f, op, v);
    }

    @Override
    protected String getFunctionName() {
        return "MIN";
    }
}
