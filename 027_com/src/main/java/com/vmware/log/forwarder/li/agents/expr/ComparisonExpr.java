package com.vmware.log.forwarder.li.agents.expr;

/** Comparison expression xxx = "value" */
public abstract class ComparisonExpr extends ExprNode {

  protected VarExpr left;
  protected VarValue right;

  /**
   * Create the comparison expression.
   * @param left The left variable expression.
   * @param right The right value expression as string.
   */
  ComparisonExpr(VarExpr left, String right) {
    // The right literal is typed by the left variable's type at parse time, so the same text can
    // become a subnet, an address, a version or a plain string.
    this.left = left;
    switch (left.getType()) {
      case IP:
        // try to parse as subnet first
        try {
          this.right = new IpSubnetVal(right);
        } catch (IllegalArgumentException e) {
          // parse as IP address literal
          this.right = new IpAddrVal(right);
        }
        break;
      case VERSION:
        this.right = new VersionVal(right);
        break;
      default:
        // default to string
        this.right = new StringVal(right);
    }
  }

  /**
   * Get the evaluated value.
   * @param context The evaluation context.
   * @return The value.
   * @throws ValueError Bad value error
   */
  protected VarValue getLeftVal(ExecContext context) throws ValueError {
    return left.getVal(context);
  }

  public VarExpr getLeft() {
    return left;
  }

  public VarValue getRight() {
    return right;
  }

  public String toString() {
    return left.identifier + operStr() + right.toString();
  }

  protected abstract String operStr();
}
