/*
 * Strict less-than test ordering the variable's value against the parsed constant; when fetching
 * or comparing throws ValueError, the result is false.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** xxx < "value" */
public class LTExpr extends ComparisonExpr {

  public LTExpr(VarExpr left, String right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    try {
      return getLeftVal(context).compareTo(right) < 0;
    } catch (ValueError e) {
      return false;
    }
  }

  protected String operStr() {
    return "<";
  }
}
