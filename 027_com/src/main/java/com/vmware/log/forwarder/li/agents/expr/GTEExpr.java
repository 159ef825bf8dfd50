/*
 * Greater-or-equal test that orders the variable's value against the parsed constant with
 * compareTo; a ValueError, such as from IP addresses refusing ordering, yields false.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** xxx >= "value" */
public class GTEExpr extends ComparisonExpr {

  public GTEExpr(VarExpr left, String right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    try {
      return getLeftVal(context).compareTo(right) >= 0;
    } catch (ValueError e) {
      return false;
    }
  }

  protected String operStr() {
    return ">=";
  }
}
