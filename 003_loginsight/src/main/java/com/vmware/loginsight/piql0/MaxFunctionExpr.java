/*
 * HAVING condition on MAX over a message field. It passes MAX to the shared base and names it in
 * messages and text.
 */
package com.vmware.loginsight.piql0;

public class MaxFunctionExpr extends NumericFunctionExpr
{
    public MaxFunctionExpr(final String message, final String field, final Operations.CompOp op, final int value)
    {
        super(AggregationFunctions.Function.MAX, message, field, op, value);
    }

    @Override
    protected String getFunctionName()
    {
        return "MAX";
    }
}
