/*
 * Variable reference that no ParserContext registered; its value is looked up by identifier at
 * evaluation.
 */
package com.vmware.log.forwarder.li.agents.expr;

public class NamedVarExpr extends VarExpr {

  public NamedVarExpr(String identifier) {
    super(identifier);
  }

  @Override
  public VarValue getVal(ExecContext context) throws VarDoesNotExist {
    return context.getNamedVarVal(identifier);
  }
}
