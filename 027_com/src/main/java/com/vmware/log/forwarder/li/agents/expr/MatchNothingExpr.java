package com.vmware.log.forwarder.li.agents.expr;

/** Single node expressions that always returns false. */
public class MatchNothingExpr extends ExprNode {
  public String toString() {
    return "";
  }

  /**
   * The context is never read, so the result is false whatever is passed.
   */
  public boolean eval(ExecContext context) {
    return false;
  }
}
