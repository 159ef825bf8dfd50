/*
 * Variable types, each printed as its lowercase label; UNKNOWN prints as empty text.
 */
package com.vmware.log.forwarder.li.agents.expr;

public enum VarType {
	IP("ip"), VERSION("version"), STRING("string"), UNKNOWN("");

	public final String label;

	VarType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
