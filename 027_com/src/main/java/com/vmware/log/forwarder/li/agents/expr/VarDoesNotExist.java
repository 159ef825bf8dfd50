/*
 * ValueError subtype for a variable whose value cannot be found.
 */
package com.vmware.log.forwarder.li.agents.expr;

public class VarDoesNotExist extends ValueError {
	private static final long serialVersionUID = 1L;

	public VarDoesNotExist(String string) {
		super(string);
	}

}
