/*
 * Lists the one-argument functions on a field, printed by name.
 */
package com.vmware.loginsight.piql0;

public enum Function1 {

	FIELD_EXISTS
	;

	@Override
	public String toString() {
		switch (this) {
		case FIELD_EXISTS:
			return "FIELD_EXISTS";
		default:
			return "UNKNOWN";
		}
	}
}
