/*
 * Rate condition over a message and field compared with an integer; its text lists both, e.g.
 * RATE(m, f) followed by operator and value.
 */
package com.vmware.loginsight.piql0;

public class RateFunctionExpr  extends NumericFunctionExpr {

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
