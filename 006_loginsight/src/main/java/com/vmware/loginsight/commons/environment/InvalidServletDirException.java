/*
 * Checked exception carrying only a message; no constructor accepts a cause.
 */
package com.vmware.loginsight.commons.environment;

public class InvalidServletDirException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidServletDirException(String message) {
		super(message);
	}
	
}
