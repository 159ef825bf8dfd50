/*
 * Variable type tags with display labels; UNKNOWN prints as an empty string.
 */
package com.vmware.loginsight.commons.expr;

public enum VarType {

	IP("ip"), VERSION("version"), STRING("string"), UNKNOWN("");

	public final String label;

	private VarType(String label) {
		this.label = label;
	}

	public String toString() {
		return label;
	}

}
