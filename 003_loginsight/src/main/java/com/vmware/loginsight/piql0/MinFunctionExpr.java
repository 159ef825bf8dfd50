/*
 * HAVING condition on MIN over a message field. It passes MIN to the shared base and names it in
 * messages and text.
 */
package com.vmware.loginsight.piql0;

public class MinFunctionExpr extends NumericFunctionExpr
{
    public MinFunctionExpr(final String message, final String field, final Operations.CompOp op, final int value)
    {
        super(AggregationFunctions.Function.MIN, message, field, op, value);
    }

    @Override
    protected String getFunctionName()
    {
        return "MIN";
    }
}
