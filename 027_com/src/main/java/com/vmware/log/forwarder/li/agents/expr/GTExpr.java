/*
 * Strict greater-than test using compareTo against the parsed constant; when the value cannot be
 * fetched or ordered, the ValueError makes the result false.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** xxx > "value" */
public class GTExpr extends ComparisonExpr {

  public GTExpr(VarExpr left, String right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    try {
      return getLeftVal(context).compareTo(right) > 0;
    } catch (ValueError e) {
      return false;
    }
  }

  protected String operStr() {
    return ">";
  }
}
