/*
 * Boolean conjunction node that evaluates the left subtree first and skips the right one when left
 * is false.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** and of two experssions */
public class AndExpr extends BinaryExpr {

  public AndExpr(ExprNode left, ExprNode right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    return left.eval(context) && right.eval(context);
  }

  protected String operStr() {
    return "and";
  }
}
