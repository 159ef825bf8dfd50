/*
 * Pattern test delegating to the value's matches; for an IP address against a subnet constant it
 * checks range membership, and any ValueError yields false.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** Match expression xxx =~ "value" */
public class MatchExpr extends ComparisonExpr {

  public MatchExpr(VarExpr left, String right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    try {
      return getLeftVal(context).matches(right);
    } catch (ValueError e) {
      return false;
    }
  }

  protected String operStr() {
    return "=~";
  }
}
