/*
 * Equality test between a variable's runtime value and the constant parsed at construction; any
 * ValueError while fetching or comparing yields false.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** xxx = "value" */
public class EQExpr extends ComparisonExpr {

  public EQExpr(VarExpr left, String right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    try {
      return getLeftVal(context).equals(right);
    } catch (ValueError e) {
      return false;
    }
  }

  protected String operStr() {
    return "=";
  }
}
