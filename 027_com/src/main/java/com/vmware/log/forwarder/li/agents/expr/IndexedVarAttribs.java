/*
 * Immutable pair of a variable's type and its slot index, as returned by ParserContext.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** Attributes of indexed variable */
public class IndexedVarAttribs {
  public final VarType type;
  public final int index;

  public IndexedVarAttribs(VarType type, int index) {
    this.type = type;
    this.index = index;
  }
}
