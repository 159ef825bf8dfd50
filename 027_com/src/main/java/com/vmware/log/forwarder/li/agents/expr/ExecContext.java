package com.vmware.log.forwarder.li.agents.expr;

/**
 * ExecContext interface object passed to eval method to get variable values during the
 * execution of the compiled expression.
 */
public interface ExecContext {

  /**
   * Get the value of named variable.
   * @param name The variable name.
   * @return The variable value.
   */
  public VarValue getNamedVarVal(String name) throws VarDoesNotExist;

  /**
   * Get the value of indexed variable.
   * @param index The variable index.
   * @return The variable value.
   */
  public VarValue getIndexedVarVal(int index) throws VarDoesNotExist;
}
