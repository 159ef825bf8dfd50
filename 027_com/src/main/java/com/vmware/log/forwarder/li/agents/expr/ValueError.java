/*
 * Checked error raised when values cannot be compared or converted.
 */
package com.vmware.log.forwarder.li.agents.expr;

public class ValueError extends Exception {
	private static final long serialVersionUID = 1L;

	public ValueError(String string) {
		super(string);
	}
}
