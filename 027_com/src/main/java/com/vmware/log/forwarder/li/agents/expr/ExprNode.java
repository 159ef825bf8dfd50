package com.vmware.log.forwarder.li.agents.expr;

/** Node in expression tree */
public abstract class ExprNode {
  /** Evaluate the node */
  public abstract boolean eval(ExecContext context);

  /** Get string representation */
  public abstract String toString();

  /** Parse given string as expression */
  public static ExprNode parse(String expr, ParserContext context) throws ParseError {
    // A fresh Parser is made per call; the context maps identifiers to indexed variables.
    Parser parser = new Parser(context);
    return parser.parse(expr);
  }

  /** Check if the node statically has a non-integer type */
  public boolean staticTypeIsNotInt() {
    return false;
  }

  /**
   * Two nodes are equal when they render to the same text, so structure is compared through
   * toString.
   */
  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof ExprNode))
      return false;
    String str1 = this.toString();
    String str2 = ((ExprNode) o).toString();
    return str1.equals(str2);
  }
}
