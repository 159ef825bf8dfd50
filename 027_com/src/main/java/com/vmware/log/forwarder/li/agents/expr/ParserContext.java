package com.vmware.log.forwarder.li.agents.expr;

/**
 * Parser call back interface. This object is passed to the parser to bind the expression symbols to
 * the evaluation loop
 */
public interface ParserContext {
  /** Get the attributes of the indexed variable with given name, or null if there is none */
  public IndexedVarAttribs getVarIndex(String name) throws ParseError;
}
