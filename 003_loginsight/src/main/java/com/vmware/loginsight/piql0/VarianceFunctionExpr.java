/*
 * Builds a VARIANCE aggregation expression by handing the fixed function kind and its arguments to
 * NumericFunctionExpr.
 */
package com.vmware.loginsight.piql0;

public class VarianceFunctionExpr extends NumericFunctionExpr
{

	public VarianceFunctionExpr(String m, String f, 
			Operations.CompOp op, int v)
	{
		super(AggregationFunctions.Function.VARIANCE, m, f, op, v);
	}
	
	/**
	 * Supplies null for f.
	 */
	public VarianceFunctionExpr(String m, Operations.CompOp op, int v)
	{
		this(m, null, op, v);
	}
	
	@Override
	protected String getFunctionName()
	{
		return "VARIANCE";
	}

}
