/*
 * Variable reference bound at parse time to a slot: its type comes fixed from the attributes, and
 * evaluation fetches the value by index through the context.
 */
package com.vmware.log.forwarder.li.agents.expr;

public class IndexedVarExpr extends VarExpr {

  public final VarType type;
  public final int index;

  public IndexedVarExpr(String identifier, IndexedVarAttribs attribs) {
    super(identifier);
    this.type = attribs.type;
    this.index = attribs.index;
  }

  @Override
  public VarType getType() {
    return type;
  }

  public VarValue getVal(ExecContext context) throws VarDoesNotExist {
    return context.getIndexedVarVal(index);
  }
}
