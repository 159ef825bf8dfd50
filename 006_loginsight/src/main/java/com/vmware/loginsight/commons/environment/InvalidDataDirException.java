/*
 * Checked exception carrying only a message; no constructor accepts a cause.
 */
package com.vmware.loginsight.commons.environment;

public class InvalidDataDirException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidDataDirException(String message) {
		super(message);
	}

}
