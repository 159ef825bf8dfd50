/*
 * Boolean disjunction node that evaluates left first and skips the right subtree once left is
 * true.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** or of two experssions */
public class OrExpr extends BinaryExpr {

  public OrExpr(ExprNode left, ExprNode right) {
    super(left, right);
  }

  public boolean eval(ExecContext context) {
    return left.eval(context) || right.eval(context);
  }

  protected String operStr() {
    return "or";
  }
}
