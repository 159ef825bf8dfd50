/*
 * Inequality test that negates equals, but a ValueError still yields false, so a variable that
 * cannot be fetched matches neither = nor !=.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** xxx != "value" */
public class NEQExpr extends ComparisonExpr {

  public NEQExpr(VarExpr left, String right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    try {
      return !getLeftVal(context).equals(right);
    } catch (ValueError e) {
      return false;
    }
  }

  protected String operStr() {
    return "!=";
  }
}
