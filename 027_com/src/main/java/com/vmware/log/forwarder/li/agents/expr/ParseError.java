/*
 * Checked exception carrying the message for any syntax or lexical failure while parsing.
 */
package com.vmware.log.forwarder.li.agents.expr;

/** Expression parse error */
public class ParseError extends Exception {
  private static final long serialVersionUID = 1L;

  public ParseError(String msg) {
    super(msg);
  }
}
