/*
 * Less-or-equal test using compareTo against the parsed constant; a ValueError, including from
 * unordered types like IP addresses, yields false.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** xxx <= "value" */
public class LTEExpr extends ComparisonExpr {

  public LTEExpr(VarExpr left, String right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    try {
      return getLeftVal(context).compareTo(right) <= 0;
    } catch (ValueError e) {
      return false;
    }
  }

  protected String operStr() {
    return "<=";
  }
}
