/*
 * Logical negation node that inverts the single operand's result each time it is evaluated.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** not operator */
public class NotExpr extends UnaryExpr {

  public NotExpr(ExprNode operand) {
    super(operand);
  }

  public boolean eval(ExecContext context) {
    return !operand.eval(context);
  }

  protected String operStr() {
    return "not";
  }
}
